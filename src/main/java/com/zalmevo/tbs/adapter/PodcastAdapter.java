/*
 * Lists podcast episodes with a date, title, play button and delete button. The episode matching
 * the current title and file URL is marked selected, and only that row shows a pause icon while
 * playback runs. setPodCast, updateCurrentReplay and updatePlayerPlaying change that state and
 * redraw everything. Button clicks go to the ReplayListener with the episode the holder last
 * bound.
 */
package com.zalmevo.tbs.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.model.PodCastEpisode;
import com.zalmevo.tbs.util.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.PodcastViewHolder> {

    /**
     * Episodes in display order; addPodCast keeps them free of duplicates by equals.
     */
    private final List<PodCastEpisode> podcasts;

    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * An episode counts as current only when both this title and currentFileUrl match it through
     * AppUtils.equals.
     */
    private String currentTitle;
    private String currentFileUrl;

    /**
     * Read only for the selected row; other rows always show the play icon.
     */
    private boolean isPlaying;

    class PodcastViewHolder extends RecyclerView.ViewHolder {

        private PodCastEpisode podcast;
        private TextView timeView;
        private TextView titleView;
        private ImageButton deleteButton;
        private ImageButton playButton;

        PodcastViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            titleView = itemView.findViewById(R.id.tv_replay_title);
            deleteButton = itemView.findViewById(R.id.btn_delete_podcast);
            playButton = itemView.findViewById(R.id.btn_play_replay);

            // Listeners are attached once per holder and read the podcast field, so a click acts
            // on whichever episode bind set most recently.
            deleteButton.setOnClickListener(this::onDeleteClicked);
            playButton.setOnClickListener(this::onPlayClicked);

            deleteButton.setVisibility(View.VISIBLE);
        }

        private void onDeleteClicked(View view) {
            if (replayListener != null && podcast != null) {
                replayListener.onDeletePodCast(podcast);
            }
        }

        private void onPlayClicked(View view) {
            if (replayListener != null && podcast != null) {
                // The static title is set before onMediaPlay, so it is already in place when the
                // listener runs.
                TBSMainActivity.diloAdSendTitle = podcast.getTitle();
                replayListener.onMediaPlay(podcast);
            }
        }

        void bind(PodCastEpisode podcast) {
            this.podcast = podcast;
            // An unparseable date falls back to the current time, so such an episode shows today's
            // date.
            Calendar date = AppUtils.parseDateString(this.podcast.getDate());
            if (date == null) {
                date = Calendar.getInstance();
            }

            timeView.setText(dateFormat.format(date.getTime()));
            titleView.setText(podcast.getTitle());

            // All four views share the episode's selected state.
            timeView.setSelected(podcast.isSelected());
            titleView.setSelected(podcast.isSelected());
            deleteButton.setSelected(podcast.isSelected());
            playButton.setSelected(podcast.isSelected());

            if (podcast.isSelected()) {
                playButton.setImageResource(isPlaying ? R.drawable.ic_pause_white : R.drawable.ic_play_arrow);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow);
            }
        }

    }

    /**
     * Does not notify; a later setPodCast or notify call is needed to redraw.
     */
    public void clear() {
        podcasts.clear();
    }

    /**
     * Skips null and duplicates by equals, and works out the selected flag from the current title
     * and URL as the episode is added.
     */
    private void addPodCast(PodCastEpisode podCast) {
        if (podCast != null && !podcasts.contains(podCast)) {
            podCast.setSelected(
                    AppUtils.equals(currentTitle, podCast.getTitle())
                    && AppUtils.equals(currentFileUrl, podCast.getFileUrl())
            );
            podcasts.add(podCast);
        }
    }

    /**
     * Linear scan that returns the first episode whose file URL matches, or null.
     */
    public PodCastEpisode findPodCastByUrl(String fullUrl) {
        for (int idx = 0; idx < podcasts.size(); idx++) {
            if (AppUtils.equals(fullUrl, podcasts.get(idx).getFileUrl())) {
                return podcasts.get(idx);
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }

    @Override
    public void onBindViewHolder(PodcastViewHolder holder, int position) {
        holder.bind(podcasts.get(position));
    }

    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_podcast, parent, false);

        return new PodcastViewHolder(itemView);
    }

    /**
     * A null list leaves the adapter empty but still notifies.
     */
    public void setPodCast(List<PodCastEpisode> podCastList) {
        this.podcasts.clear();
        if (podCastList != null) {
            for (PodCastEpisode item : podCastList) {
                addPodCast(item);
            }
        }
        notifyDataSetChanged();
    }

    public void setReplayListener(ReplayListener replayListener) {
        this.replayListener = replayListener;
    }

    /**
     * Stores the new current episode and recomputes the selected flag for every entry, so at most
     * the matching ones stay selected.
     */
    public void updateCurrentReplay(String title, String fileUrl) {
        currentTitle = title;
        currentFileUrl = fileUrl;
        for (PodCastEpisode item : podcasts) {
            item.setSelected(AppUtils.equals(currentTitle, item.getTitle())
                    && AppUtils.equals(currentFileUrl, item.getFileUrl()));
        }
        notifyDataSetChanged();
    }

    /**
     * Only the selected row's icon depends on this flag, but the whole list is redrawn.
     */
    public void updatePlayerPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        notifyDataSetChanged();
    }

    /***********************************************************************************************
     * 	Interfaces
     **********************************************************************************************/

    public interface ReplayListener {
        void onMediaPlay(PodCastEpisode item);
        void onDeletePodCast(PodCastEpisode item);
    }

    /***********************************************************************************************
     * 	Members
     **********************************************************************************************/

    private ReplayListener replayListener;

    /***********************************************************************************************
     * 	Constructor
     **********************************************************************************************/

    public PodcastAdapter() {
        // isPlaying starts false, so every row shows the play icon until
        // updatePlayerPlaying(true).
        podcasts = new ArrayList<>();
        isPlaying = false;
    }

}
