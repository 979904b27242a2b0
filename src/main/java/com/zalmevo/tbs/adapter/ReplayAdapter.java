/*
 * RecyclerView adapter for replay programs. It remembers the current title and URL, and an item is
 * selected when both match. Selection is set as each item is added and recomputed for all items by
 * updateCurrentReplay. updatePlayerState stores a playing flag that only selected rows use to
 * choose between the pause and play icons. Tapping a row's title or button writes the title to
 * TBSMainActivity.diloAdSendTitle and then calls the listener.
 */
package com.zalmevo.tbs.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.model.ReplayProgram;
import com.zalmevo.tbs.util.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReplayAdapter extends RecyclerView.Adapter<ReplayAdapter.ReplayViewHolder> {

    public interface OnMediaPlayListener {
        void onMediaPlay(ReplayProgram vo);
    }

    private final List<ReplayProgram> replays = new ArrayList<>();
    /**
     * Formats the date as month.day followed by the day-of-week name in the device locale. It is
     * built once and reused by every bind.
     */
    private final DateFormat dateFormat;
    private OnMediaPlayListener listener;
    private String currentTitle;
    private String currentUrl;
    /**
     * Read only by selected rows in bind. Changing it through updatePlayerState redraws all rows.
     */
    private boolean playing = false;

    public ReplayAdapter() {
        dateFormat = new SimpleDateFormat("MM.dd(E)", Locale.getDefault());
    }

    public void addReplayVO(ReplayProgram replay) {
        // Duplicates are skipped through contains, which depends on ReplayProgram.equals.
        // Selection uses the current title and URL at the moment of adding. No notify call is made
        // here.
        if (replay != null && !replays.contains(replay)) {
            replay.setSelected(AppUtils.equals(currentTitle, replay.getTitle())
                    && AppUtils.equals(currentUrl, replay.getReplayUrl()));
            replays.add(replay);
        }
    }

    public void setActivity(Activity activity)
    {
        
    }

    /**
     * Empties the list without notifying the RecyclerView.
     */
    public void clear() {
        replays.clear();
    }

    @NonNull
    @Override
    public ReplayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_replay, parent, false);
        return new ReplayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReplayViewHolder holder, int position) {

        ReplayProgram replay = replays.get(position);
        holder.bind(replay);
    }

    @Override
    public int getItemCount() {
        return replays.size();
    }

    public void setReplayListener(OnMediaPlayListener listener) {
        this.listener = listener;
    }

    public void updateCurrentReplay(String currentTitle, String currentUrl) {

        this.currentTitle = currentTitle;
        this.currentUrl = currentUrl;

        // Recomputed for every item because both the previously selected row and the newly
        // selected row change.
        for (ReplayProgram replay : replays) {
            replay.setSelected(AppUtils.equals(this.currentTitle, replay.getTitle())
                    && AppUtils.equals(this.currentUrl, replay.getReplayUrl()));

        }

        notifyDataSetChanged();
    }

    public void updatePlayerState(boolean playing) {
        this.playing = playing;
        notifyDataSetChanged();
    }

    class ReplayViewHolder extends RecyclerView.ViewHolder {

        private TextView timeView;
        private TextView titleView;
        private ImageButton playButton;
        private ReplayProgram replay;

        public ReplayViewHolder(@NonNull View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.tv_time);
            titleView = itemView.findViewById(R.id.tv_replay_title);
            playButton = itemView.findViewById(R.id.btn_play_replay);

            // The title and the play button trigger the same action.
            titleView.setOnClickListener(this :: onTitleClick);
            playButton.setOnClickListener(this :: onPlayClick);
        }

        private void onTitleClick(View view) {
            playReplay();
        }

        private void onPlayClick(View view) {
            playReplay();
        }

        private void playReplay() {
            // Taps do nothing before a listener is set or before the holder has been bound.
            if (listener == null || replay == null) {
                return;
            }

            // The static field is written before the listener runs.
            TBSMainActivity.diloAdSendTitle = replay.getTitle();
            listener.onMediaPlay(replay);
        }

        void bind(ReplayProgram replay) {
            this.replay = replay;
            // If parsing returns null, the current time is shown instead.
            Calendar calendar = AppUtils.parseDateString(replay.getContent());
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }

            timeView.setText(dateFormat.format(calendar.getTime()));
            titleView.setText(replay.getTitle());
            timeView.setSelected(replay.isSelected());
            titleView.setSelected(replay.isSelected());
            playButton.setSelected(replay.isSelected());

            // Set State Icon
            if (!replay.isSelected()) {
                // Unselected rows always show play. Selected rows show pause while playing and
                // play otherwise.
                playButton.setImageResource(R.drawable.ic_play_arrow);
            } else {
                playButton.setImageResource(playing ? R.drawable.ic_pause_white : R.drawable.ic_play_arrow);
            }
        }
    }
}
