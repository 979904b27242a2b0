/*
 * Lists downloaded podcast files and lets the user play, pause or delete them. On attach it binds
 * to FileDownloadService, and once connected it registers as that service's refresh listener and
 * rebuilds the list through refreshList. It also listens to PlayerService events, which keep the
 * adapter's current row and play state in step with the player. onDetach removes both listeners
 * and unbinds. Every delete goes through confirmDelete, which blocks deleting the episode that is
 * currently playing.
 */
package com.zalmevo.tbs.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.adapter.PodcastAdapter;
import com.zalmevo.tbs.model.PodCastEpisode;
import com.zalmevo.tbs.network2.DownloadFileScanner;
import com.zalmevo.tbs.service.FileDownloadService;
import com.zalmevo.tbs.service.PlayerEventListener;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.views.CustomAlertDialog;

import com.google.android.exoplayer2.ExoPlaybackException;

import java.io.File;

public class MyPodCastFragment extends BaseFragment implements FileDownloadService.RefreshListener, PodcastAdapter.ReplayListener, PlayerEventListener {

    private PodcastAdapter adapter;
    private View emptyView;

    /**
     * Holds a value only while the service is bound; it is null before the connection arrives and
     * after a disconnect.
     */
    private FileDownloadService downloadService;

    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            FileDownloadService.DownloadBinder binder = (FileDownloadService.DownloadBinder) iBinder;

            downloadService = binder.getService();
            // Registering here lets the service call refreshList when downloads change; onDetach
            // removes the registration.
            downloadService.addListener(MyPodCastFragment.this);

            refreshList();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            downloadService = null;
        }
    };

    public MyPodCastFragment() {
        // The adapter is created once per fragment instance, so it survives view recreation and
        // can be filled by refreshList even before onCreateView runs.
        adapter = new PodcastAdapter();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This bind is paired with the unbind in onDetach; BIND_AUTO_CREATE creates the service if
        // it is not running.
        context.bindService(new Intent(context, FileDownloadService.class), downloadConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_my_podcast, viewGroup, false);
        setupTopBar(view, R.string.title_my_pod_cast);

        RecyclerView recyclerView = view.findViewById(R.id.rcv_my_pod_cast);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(viewGroup.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), linearLayoutManager.getOrientation()));
        recyclerView.setAdapter(adapter);
        adapter.setReplayListener(this);

        emptyView = view.findViewById(R.id.tv_no_podcast);

        // Attaching here makes the adapter show the player's current title, URL and play state as
        // soon as the list appears.
        ListUtils.let(getPlayerService(), this::attachPlayer);

        return view;
    }

    @Override
    public void onDeletePodCast(PodCastEpisode episode) {
        confirmDelete(episode);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        PlayerService playerService = getPlayerService();
        // Player and download listeners are removed before unbinding, so neither service calls
        // back into a detached fragment.
        ListUtils.let(playerService, this::detachPlayer);

        if (downloadService != null) {
            downloadService.removeListener(this);
        }
        if (getActivity() != null) {
            getActivity().unbindService(downloadConnection);
        }
    }

    private void attachPlayer(PlayerService playerService) {
        playerService.addListener(this);
        // The adapter gets the title and URL together, so it can mark the row of the file the
        // player holds.
        adapter.updateCurrentReplay(playerService.getPlayingTitle(), playerService.getPlayingUrl());
        adapter.updatePlayerPlaying(playerService.isPlaying());
    }

    private void detachPlayer(PlayerService playerService) {
        playerService.removeListener(this);
    }

    private void playPodCast(PodCastEpisode episode, PlayerService playerService) {
        playerService.addListener(this);
        // Tapping the loaded file toggles pause and resume; any other file starts fresh playback
        // in podcast mode and takes over the title.
        if (playerService.isPlayingThisUrl(episode.getFileUrl())) {
            playerService.pauseOrResume();

        } else {
            playerService.play(episode.getFileUrl(), true, MediaType.PLAY_PODCAST);
            playerService.setPlayingTitle(episode.getTitle());
        }
    }

    /**
     * Reached from the play-error dialog's OK; it opens the normal delete confirmation, so
     * deleting still needs a second OK.
     */
    private void onDeleteConfirmed(PodCastEpisode episode, DialogInterface dialogInterface, int i) {
        confirmDelete(episode);
    }

    private void showCannotDeleteDialog(Context context) {
        CustomAlertDialog.AlertDialogBuilder alertDialogBuilder = new CustomAlertDialog.AlertDialogBuilder(context);
        alertDialogBuilder.setTitle(context.getString(R.string.alert_title));
        alertDialogBuilder.setMessage(context.getString(R.string.warn_can_not_delete_my_podcast));
        alertDialogBuilder.setPositiveButton(context.getString(R.string.alert_ok), null);
        alertDialogBuilder.show();
    }

    private void confirmDelete(PodCastEpisode episode) {
        Context context = getContext();
        if (context == null) return;

        PlayerService playerService = getPlayerService();
        // Deleting is refused only when this file is loaded and actively playing; a paused file
        // can still be deleted.
        if (playerService != null
                && playerService.isPlayingThisUrl(episode.getFileUrl())
                && playerService.isPlaying()) {

            showCannotDeleteDialog(context);

        } else {
            // 알림
            CustomAlertDialog.AlertDialogBuilder alertDialogBuilder = new CustomAlertDialog.AlertDialogBuilder(context);
            alertDialogBuilder.setTitle(context.getString(R.string.alert_title));
            alertDialogBuilder.setMessage(episode.getTitle() + "\n" + context.getString(R.string.podcast_file_delete_message));
            alertDialogBuilder.setPositiveButton(context.getString(R.string.alert_ok), (dialog, which) -> deletePodCastFile(episode, dialog, which));
            alertDialogBuilder.setNegativeButton(context.getString(R.string.alert_cancel), null);
            alertDialogBuilder.show();
        }
    }

    private void deletePodCastFile(PodCastEpisode episode, DialogInterface dialog, int which) {
        // When the episode is selected, the player is stopped first so it does not keep using the
        // file while it is removed.
        if (episode.isSelected()) {
            ListUtils.let(getPlayerService(), PlayerService::stop);
        }

        // The episode's file URL is treated as a local file path.
        File file = new File(episode.getFileUrl());
        if (file.exists()) {
            file.delete();
        }
        // The list is rescanned whether or not the delete succeeded, so the screen shows what is
        // actually on disk.
        refreshList();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        adapter.updatePlayerPlaying(isPlaying);
    }

    @Override
    public void onMediaPlay(PodCastEpisode episode) {
        ListUtils.let(getPlayerService(), playerService -> playPodCast(episode, playerService));
    }

    @Override
    public void onPlayError(ExoPlaybackException error) {
        Context context = getContext();
        PlayerService playerService = getPlayerService();
        if (context == null || playerService == null) return;

        // The failing episode is looked up by the player's URL; if it is not in this list, no
        // dialog is shown.
        PodCastEpisode episode = adapter.findPodCastByUrl(playerService.getPlayingUrl());

        if (episode != null) {
            // 알림
            CustomAlertDialog.AlertDialogBuilder alertDialogBuilder = new CustomAlertDialog.AlertDialogBuilder(context);
            alertDialogBuilder.setTitle(context.getString(R.string.alert_title));
            alertDialogBuilder.setMessage(context.getString(R.string.warn_my_podcast_error, episode.getTitle()));
            alertDialogBuilder.setPositiveButton(getString(R.string.alert_ok), (dialog, which) -> onDeleteConfirmed(episode, dialog, which));
            alertDialogBuilder.setNegativeButton(getString(R.string.action_cancel), null);
            alertDialogBuilder.show();
        }
    }

    @Override
    public void onPlayInfoChanged(String title, String url) {
        adapter.updateCurrentReplay(title, url);
    }

    @Override
    public void refreshList() {
        // An empty name is used while the download service is not bound.
        String downloadingUrl = "";
        if (downloadService != null)
            downloadingUrl = downloadService.getCurrentDownloadVO().getDownloadFileName();

        // The list is rebuilt from a fresh scan of downloaded files, along with the name of the
        // file currently downloading, and replaces the adapter's contents.
        adapter.setPodCast(DownloadFileScanner.getDownloadFileList(getContext(), downloadingUrl));

        // emptyView is null when refreshList comes from the service connection before
        // onCreateView, so the list is filled but no visibility is set.
        if (emptyView != null) {
            emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }
}
