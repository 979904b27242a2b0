/*
 * RecyclerView adapter for podcast episodes. It works out each episode's ONLINE, DOWNLOADING or
 * DOWNLOADED state from the two lists given to updateDownloadList. applyDownloadState writes the
 * state and progress into the episode object and reports whether either changed.
 * updateDownloadList runs it over every shown episode and notifies only the rows that changed,
 * while addPodCastVO runs it once for each new episode. The view holder draws the state as an icon
 * plus a percentage and passes button taps to the registered listener.
 */
package com.zalmevo.tbs.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.model.PodCastEpisode;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for displaying the item of podcast list
 */
public class PodCastAdapter extends RecyclerView.Adapter<PodCastAdapter.PodCastViewHolder> {
    /**
     * Owned by the adapter. Episodes come in only through addPodCastVO and leave only through
     * clear.
     */
    private final List<PodCastEpisode> podCasts = new ArrayList<>();
    /**
     * Holds the caller's list reference itself, so episodes added later are checked against the
     * same data.
     */
    private List<PodCastEpisode> downloadingList;
    private List<PodCastEpisode> downloadedList;
    private OnPodCastActionListener listener;

    @NonNull
    @Override
    public PodCastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pod_cast, parent, false);
        return new PodCastViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PodCastAdapter.PodCastViewHolder holder, int position) {
        PodCastEpisode episode = podCasts.get(position);
        holder.bind(episode);
    }

    @Override
    public int getItemCount() {
        return podCasts.size();
    }

    /**
     * A downloaded match wins: either compareRemoteLocal or a title equal to the episode's
     * download file name. Otherwise, a downloading entry must match both title and file URL, and
     * the first match supplies the progress. Example: an episode that is ONLINE at 0, with a
     * downloading entry at 35, becomes DOWNLOADING at 35 and reports changed=true. A repeat call
     * at 35 reports false.
     */
    private Pair<PodCastEpisode, Boolean> applyDownloadState(PodCastEpisode podCast) {

        boolean changed = false;
        int progress = 0;
        PodCastEpisode.PodCastState state = PodCastEpisode.PodCastState.ONLINE;

        // Find downloaded item
        if (ListUtils.any(downloadedList, item -> item.compareRemoteLocal(podCast)
                || AppUtils.equals(item.getTitle(), podCast.getDownloadFileName()))) {
            state = PodCastEpisode.PodCastState.DOWNLOADED;
        } else {
            // Find downloading item
            List<PodCastEpisode> result = ListUtils.filter(downloadingList,
                    item -> AppUtils.equals(item.getTitle(), podCast.getTitle())
                            && AppUtils.equals(item.getFileUrl(), podCast.getFileUrl()));
            if (!result.isEmpty()) {
                state = PodCastEpisode.PodCastState.DOWNLOADING;
                progress = result.get(0).getDownloadProgress();
            }
        }
        // Compared before the setters below overwrite the episode's previous state and progress.
        changed = state != podCast.getPodCastState() || progress != podCast.getDownloadProgress();
        podCast.setPodCastState(state);
        podCast.setDownloadProgress(progress);
        return new Pair<>(podCast, changed);
    }

    public void addPodCastVO(PodCastEpisode podCast) {
        // Duplicates are skipped through contains, which depends on PodCastEpisode.equals. No
        // notify call is made here.
        if (podCast != null && !podCasts.contains(podCast)) {
            Pair<PodCastEpisode, Boolean> result = applyDownloadState(podCast);
            podCasts.add(result.first);
        }
    }

    public void setOnPodCastActionListener(OnPodCastActionListener listener) {
        this.listener = listener;
    }

    /**
     * Empties the episodes and forgets both download lists, then redraws everything.
     */
    public void clear() {
        podCasts.clear();
        downloadingList = null;
        downloadedList = null;
        notifyDataSetChanged();
    }

    public void updateDownloadList(List<PodCastEpisode> downloads, List<PodCastEpisode> downloaded) {

        this.downloadingList = downloads;
        this.downloadedList = downloaded;

        // Only rows whose state or progress changed get notifyItemChanged, so progress updates
        // refresh single rows instead of the whole list.
        for (int i = 0; i < podCasts.size(); ++i) {
            PodCastEpisode podCast = podCasts.get(i);
            Pair<PodCastEpisode, Boolean> result = applyDownloadState(podCast);
            if (result.second) {
                podCasts.set(i, result.first);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Display the podcast item view
     */
    class PodCastViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView progressView;
        private ImageButton actionButton;
        private PodCastEpisode podCast;

        public PodCastViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_pod_cast_title);
            progressView = itemView.findViewById(R.id.tv_download_progress);
            actionButton = itemView.findViewById(R.id.btn_pod_cast_action);
            // Set once per holder. It reads the podCast field, so it acts on whichever episode was
            // bound last.
            actionButton.setOnClickListener(this::onActionClick);
        }

        private void onActionClick(View view) {
            if (listener != null && podCast != null) {
                listener.onPodCastAction(podCast);
            }
        }

        void bind(PodCastEpisode episode) {
            podCast = episode;
            titleView.setText(episode.getTitle());
            // The title is marked selected only while the episode is downloading.
            titleView.setSelected(episode.getPodCastState() == PodCastEpisode.PodCastState.DOWNLOADING);
            switch (episode.getPodCastState()) {
                case ONLINE:
                    actionButton.setImageResource(R.drawable.ic_download);
                    // INVISIBLE keeps the view's space, so the row layout does not shift between
                    // states.
                    progressView.setVisibility(View.INVISIBLE);
                    break;
                case DOWNLOADING:
                    actionButton.setImageResource(R.drawable.ic_baseline_cancel_24);
                    progressView.setVisibility(View.VISIBLE);
                    // A progress of 35 renders as "35%". The %% produces the literal percent sign.
                    progressView.setText(String.format(Locale.getDefault(), "%d%%", episode.getDownloadProgress()));
                    break;
                case DOWNLOADED:
                    actionButton.setImageResource(R.drawable.ic_baseline_check_circle_24);
                    progressView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    public interface OnPodCastActionListener {
        void onPodCastAction(PodCastEpisode vo);
    }
}
