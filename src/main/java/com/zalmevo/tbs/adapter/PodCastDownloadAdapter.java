/*
 * ListView adapter for downloaded podcast files, tied to TBSPodcastActivity, which must be the
 * context because the constructor casts it. Each row shows title and date with play/stop and
 * delete buttons. currentPlayTitle marks the playing row. Play asks the activity to play and
 * records the title; stop asks it to stop and clears the title. setCurrentPlayTitle redraws every
 * row so the icons follow. Delete asks for confirmation, then removes the file and the row and
 * reports the file name to the activity.
 */
package com.zalmevo.tbs.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.model.PodCastEpisode;
import com.zalmevo.tbs.obsolete.TBSPodcastActivity;
import com.zalmevo.tbs.views.CustomAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PodCastDownloadAdapter extends ArrayAdapter<PodCastEpisode> {
    private Context context;
    private TBSPodcastActivity activity;
    private LayoutInflater inflater;
    private ArrayList<PodCastEpisode> podCasts;
    /**
     * An empty string means nothing is playing. Matching is by title, so episodes that share a
     * title all show the stop icon.
     */
    private String currentPlayTitle = "";

    public PodCastDownloadAdapter(Context context, int textViewResourceId, List<PodCastEpisode> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // Throws ClassCastException if the context is any other activity.
        activity = (TBSPodcastActivity) context;
        podCasts = (ArrayList<PodCastEpisode>) objects;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PodCastDownloadViewHolder viewHolder = null;
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(R.layout.view_podcast_download_list_item, null);
            viewHolder = new PodCastDownloadViewHolder();
            viewHolder.titleView = v.findViewById(R.id.text_podcast_title);
            viewHolder.contentsView = v.findViewById(R.id.text_podcast_contents);
            viewHolder.playButton = v.findViewById(R.id.btn_pod_play);
            viewHolder.deleteButton = v.findViewById(R.id.btn_pod_delete);
            v.setTag(viewHolder);
        } else {
            viewHolder = (PodCastDownloadViewHolder) v.getTag();
        }

        PodCastEpisode podCast = podCasts.get(position);
        viewHolder.titleView.setText(podCast.getTitle());
        viewHolder.contentsView.setText(podCast.getDate());

        // The icon is chosen on every bind because a recycled row still shows whatever icon it was
        // last given.
        if (currentPlayTitle.equals(podCast.getTitle())) {
            viewHolder.playButton.setImageResource(R.drawable.btn_podstop);
        } else {
            viewHolder.playButton.setImageResource(R.drawable.btn_podplay);
        }

        // A new listener is made on each bind, capturing this row's position and episode.
        viewHolder.playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentPlayTitle.equals(podCast.getTitle())) {
                    activity.stopPodcast();
                    setCurrentPlayTitle("");
                } else {
                    // The activity receives the title, the file URL and the list position.
                    activity.playPodcast(podCasts.get(position).getTitle(), podCasts.get(position).getFileUrl(), position);
                    setCurrentPlayTitle(podCast.getTitle());
                }

            }
        });

        /* delete podcast file */
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final CustomAlertDialog.AlertDialogBuilder alert = new CustomAlertDialog.AlertDialogBuilder(context);
                alert.setTitle(context.getString(R.string.alert_title));
                alert.setMessage(podCast.getTitle() + "\n" + context.getString(R.string.podcast_file_delete_message));
                alert.setPositiveButton(context.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file URL is treated as a local file path here, and the file is
                        // deleted only if it exists.
                        File file = new File(podCasts.get(position).getFileUrl());
                        if (file.exists()) {
                            file.delete();
                        }

                        podCasts.remove(position);

                        // setCurrentPlayTitle calls notifyDataSetChanged itself, so either branch
                        // refreshes the list once.
                        if (currentPlayTitle.equals(podCast.getTitle())) {
                            setCurrentPlayTitle("");
                        } else {
                            notifyDataSetChanged();
                        }

                        Log.e("delete", "" + podCasts.size());

                        // Only the last path segment of the file is passed, not the full path.
                        activity.doAfterDeleteItems(file.getName());
                    }
                });
                alert.setNegativeButton(context.getString(R.string.alert_cancel), null);
                alert.show();
            }
        });

        return v;
    }

    public void setCurrentPlayTitle(String currentTitle) {
        currentPlayTitle = currentTitle;
        notifyDataSetChanged();
    }

    private class PodCastDownloadViewHolder {
        TextView titleView;
        TextView contentsView;
        ImageView playButton;
        ImageView deleteButton;
    }
}
