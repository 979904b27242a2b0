/*
 * Binds a list of podcast episodes to list rows and shows one of three row states: a cancel button
 * while the episode is downloading, nothing once its file exists in the app's external downloads
 * folder, or a download button otherwise. The constructor requires the context to be a
 * TBSPodcastActivity, and the download and cancel taps on a row are passed to that activity.
 * initList hands in the activity's list of in-progress downloads and then calls checkDownloadFile.
 * checkDownloadFile rebuilds the downloaded flags, which are keyed by list position, and redraws
 * the list. getView then reads both the in-progress list and the flags for each row.
 */
package com.zalmevo.tbs.obsolete;

import android.content.Context;
import android.os.Environment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.model.PodCastEpisode;
import com.zalmevo.tbs.util.AppUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class PodcastAdapter extends ArrayAdapter<PodCastEpisode> {
    /**
     * Holds the same list object passed to the superclass, so getCount and getView see the same
     * episodes.
     */
    private ArrayList<PodCastEpisode> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Keyed by list position; a position with no entry is treated as not downloaded.
     */
    private SparseArray<Boolean> downloadedFlags;
    /**
     * Matched against episodes by download file name. initList replaces it with the caller's list,
     * so later changes the caller makes show up on the next redraw.
     */
    private ArrayList<PodCastEpisode> downloadingItems;
    private TBSPodcastActivity podcastActivity;

    public PodcastAdapter(Context context, int textViewResourceId, List<PodCastEpisode> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // Throws ClassCastException unless the context is a TBSPodcastActivity.
        podcastActivity = (TBSPodcastActivity) this.context;
        // Throws ClassCastException unless the list passed in is an ArrayList.
        this.items = (ArrayList)objects;
        inflater = LayoutInflater.from(context);
        downloadedFlags = new SparseArray<>();
        downloadingItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Compares each episode's download file name with every file name in the downloads folder. If
     * the folder is null or missing, the old flags are kept and nothing is redrawn. If the folder
     * exists but is empty, the flags are cleared, so every row shows the download button.
     */
    public void checkDownloadFile() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            downloadedFlags.clear();

            if (files != null && files.length > 0) {
                for (int i = 0; i < items.size(); i++) {
                    boolean isDownloaded = false;

                    for (File file : files) {
                        if (items.get(i).getDownloadFileName().equals(file.getName())) {
                            isDownloaded = true;
                            break;
                        }
                    }

                    // For example, if position 2's file name matches a file in the folder, put(2,
                    // true) is stored and that row hides all its controls.
                    downloadedFlags.put(i, isDownloaded);
                }
            }
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        TextView titleView;
        TextView contentView;
        ProgressBar progressBar;
        ImageView downloadButton;
        ImageView cancelButton;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.view_podcast_list_item, null);
            holder = new ViewHolder();
            holder.titleView = view.findViewById(R.id.text_podcast_title);
            holder.contentView = view.findViewById(R.id.text_podcast_contents);
            holder.progressBar = view.findViewById(R.id.progress_pod);
            holder.downloadButton = view.findViewById(R.id.btn_pod_download);
            holder.cancelButton = view.findViewById(R.id.btn_pod_cancel);
            // These tags record the position only when the row is first inflated; recycled rows
            // keep their old tags.
            holder.downloadButton.setTag(Integer.valueOf(position));
            holder.cancelButton.setTag(Integer.valueOf(position));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final PodCastEpisode episode = items.get(position);
        holder.titleView.setText(episode.getTitle());
        holder.contentView.setText(episode.getDate());

        boolean isLoading = false;

        // An in-progress download wins over the downloaded flag: once isLoading is set, neither
        // branch below runs.
        for (int i = 0; i < downloadingItems.size(); i++) {
            if (downloadingItems.get(i).getDownloadFileName().equals(episode.getDownloadFileName())) {
                isLoading = true;
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                break;
            }
        }

        if (!isLoading && (downloadedFlags.get(position) != null && downloadedFlags.get(position))) {
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
        } else if (!isLoading) {
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
        }

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty network-state string is treated as no connection, and a toast is shown
                // instead of starting a download.
                if (AppUtilsKt.getNetworkState(context).equals("")) {
                    Toast.makeText(context, context.getString(R.string.app_network_error_message), Toast.LENGTH_SHORT).show();
                } else {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.cancelButton.setVisibility(View.INVISIBLE);
                    holder.downloadButton.setVisibility(View.INVISIBLE);

                    // Show the cancel button once the progress indicator has been shown briefly
                    v.postDelayed(new Runnable() {
                        public void run() {
                            holder.cancelButton.setVisibility(View.VISIBLE);
                            holder.downloadButton.setVisibility(View.INVISIBLE);
                            holder.progressBar.setVisibility(View.INVISIBLE);
                        }
                    }, 700);

                    // Passes the episode and its position to the activity's addDownload.
                    requestDownload(episode, position);
                }
            }
        });

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.cancelButton.setVisibility(View.INVISIBLE);
                holder.downloadButton.setVisibility(View.INVISIBLE);

                // Show the download button again once the progress indicator has been shown briefly
                v.postDelayed(new Runnable() {
                    public void run() {
                        holder.cancelButton.setVisibility(View.INVISIBLE);
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.INVISIBLE);
                    }
                }, 700);

                // Passes the episode to the activity to cancel; the row shows the download button
                // again after 700 ms.
                cancelDownload(episode);
            }
        });

        return view;
    }

    /**
     * Call this before relying on row states: it swaps in the in-progress list and rescans the
     * folder, which redraws the list.
     */
    public void initList(ArrayList<PodCastEpisode> downloadingItems) {
        this.downloadingItems = downloadingItems;
        checkDownloadFile();
    }

    public void requestDownload(PodCastEpisode episode, int position) {
        podcastActivity.addDownload(episode, position);
    }

    public void cancelDownload(PodCastEpisode episode) {
        podcastActivity.cancelDownload(episode);
    }
}
