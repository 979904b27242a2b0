/*
 * Fills a replay program list in which each row shows a title, the content text and a play or stop
 * button. The button shows stop only when the row's program matches both playTitle and playUrl,
 * and a tap calls the activity's stopReplay or playReplay. The setters refresh the rows through
 * notifyDataSetChanged. The context must be a TBSReplayActivity and the list an ArrayList, because
 * both are cast.
 */
package com.zalmevo.tbs.obsolete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.model.ReplayProgram;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ReplayListAdapter extends ArrayAdapter<ReplayProgram> {
	private Context context;
	private LayoutInflater inflater;
	private TBSReplayActivity replayActivity;
	private ArrayList<ReplayProgram> items;
	private String playTitle = "";
	private String playUrl = "";
	
	public ReplayListAdapter(Context context, int resource, List<ReplayProgram> items) {
		super(context, resource, items);
		this.context = context;
		// Throws ClassCastException unless the context is a TBSReplayActivity.
		replayActivity = (TBSReplayActivity) context;
		this.items = (ArrayList<ReplayProgram>) items;
		
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ReplayViewHolder holder;
		
		// Recycled rows reuse the views stored in their tag, so findViewById runs only when a row
		// is inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_replay_list, null);
			holder = new ReplayViewHolder();
						
			holder.titleView = convertView.findViewById(R.id.text_replay_title);
			holder.contentView = convertView.findViewById(R.id.text_replay_contents);
			holder.playButton = convertView.findViewById(R.id.image_replay_play);
			
			convertView.setTag(holder);
		} else {
			holder = (ReplayViewHolder) convertView.getTag();
		}
		
		final ReplayProgram program = items.get(position);
		// Both values must match. Example: after an AOD tap, playTitle is set but playUrl is still
		// "", so the row shows play until the URL is set as well.
		if (playTitle.equals(program.getTitle()) && playUrl.equals(program.getReplayUrl())) {
			holder.playButton.setImageResource(R.drawable.btn_podstop);
		} else {
			holder.playButton.setImageResource(R.drawable.btn_podplay);
		}

		holder.titleView.setText(program.getTitle());
		holder.contentView.setText(program.getContent());
		
		holder.playButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Clearing both values means no row matches, so every button returns to play.
				if (playTitle.equals(program.getTitle()) && playUrl.equals(program.getReplayUrl())) {
					replayActivity.stopReplay();
					
					setCurrentPlayTitle("");
					setCurrentPlayURL("");
				} else {
					replayActivity.playReplay(program.getTitle(), program.getReplayUrl(), program.getContent());

					// Only "AOD" programs record the title here, and playUrl is left unchanged.
					if (program.getMode().equals("AOD"))
						setCurrentPlayTitle(program.getTitle());
				}
			}
		});
		
		return convertView;
	}
	
	public void setCurrentPlayTitle(String title) {
		this.playTitle = title;
		notifyDataSetChanged();
	}
	
	public void setCurrentPlayURL(String url) {
		this.playUrl = url;
		notifyDataSetChanged();
	}
	/**
	 * Only the field is replaced, with no refresh; the rows change at the next setter or
	 * notifyDataSetChanged call.
	 */
	public void setDataList(List<ReplayProgram> programList) {
		this.items = (ArrayList<ReplayProgram>) programList;

	}
	class ReplayViewHolder {
		TextView titleView;
		TextView contentView;
		ImageView playButton;
	}
}
