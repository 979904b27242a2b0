/*
 * Shows a program's podcast episodes and lets the user download them or cancel a running download.
 * requestPodCastList fetches the episode list over HTTP into a PodCastAdapter. A tap on a row goes
 * through onPodCastAction, then the storage-permission check, then downloadPodcast, which hands
 * the episode to a FileDownloadService bound in onAttach. The service connection is shared state;
 * until it arrives, one request waits in pendingDownload. refreshList combines the service's queue
 * and current file with the files already on disk, so the adapter can show each row's download
 * state.
 */
package com.zalmevo.tbs.fragment;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.PermissionActivity;
import com.zalmevo.tbs.adapter.PodCastAdapter;
import com.zalmevo.tbs.model.ProgramItem;
import com.zalmevo.tbs.model.PodCastEpisode;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.network2.DownloadFileScanner;
import com.zalmevo.tbs.service.FileDownloadService;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.ListUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists a program's podcast episodes and queues downloads in FileDownloadService. It also receives
 * that service's refresh callbacks.
 */
public class PodcastEpisodeListFragment extends BaseFragment
        implements PodCastAdapter.OnPodCastActionListener, FileDownloadService.RefreshListener {
    /**
     * Created with the fragment rather than the view. Episodes already loaded stay in it when the
     * view is re-created, and onCreateView attaches it to each new RecyclerView.
     */
    private PodCastAdapter adapter = new PodCastAdapter();

    private RecyclerView replayList;
    private ProgressBar progressBar;

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected. Every use in
     * this class checks it first.
     */
    private FileDownloadService downloadService;
    /**
     * Holds at most one episode requested before the service connected. A later request made
     * before connection replaces it.
     */
    private PodCastEpisode pendingDownload;
    /**
     * The same object is used for every bind and for the unbind in onDetach, because unbindService
     * must receive the connection that was bound.
     */
    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is a FileDownloadService.DownloadBinder; any other
            // IBinder throws ClassCastException here.
            FileDownloadService.DownloadBinder binder = (FileDownloadService.DownloadBinder) service;
            downloadService = binder.getService();
            // Registering here lets the service call refreshList() when downloads change.
            downloadService.addListener(PodcastEpisodeListFragment.this);

            // Replays the deferred download once the binder arrives. It is cleared afterwards so
            // it runs only once.
            if (pendingDownload != null) {
                downloadPodcast(pendingDownload);
                pendingDownload = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }
    };

    /**
     * Called from onAttach, and also from downloadPodcast while no service is connected yet.
     */
    private void bindDownloadService(Context context) {
        Intent serviceIntent = new Intent(context, FileDownloadService.class);
        // The service is started as well as bound, so it keeps running after this fragment
        // unbinds.
        context.startService(serviceIntent);

        // The connection result arrives asynchronously through downloadConnection.
        context.bindService(serviceIntent, downloadConnection, Context.BIND_AUTO_CREATE);
    }

    private void requestDownload(PodCastEpisode vo) {
        // getActivity() is null once the fragment is detached, and let then skips the request
        // without any message.
        FragmentActivity activity = getActivity();
        ListUtils.let(activity, (FragmentActivity act) -> {checkStoragePermission(vo, act);});
    }

    /**
     * vo is captured by the permission listener, so the episode that asked is the one downloaded
     * even when the answer comes later.
     */
    private void checkStoragePermission(PodCastEpisode vo, FragmentActivity activity) {
        // Downloads proceed only under a PermissionActivity host; with any other activity the
        // request does nothing.
        if (activity instanceof PermissionActivity) {
            PermissionActivity permissionActivity = (PermissionActivity) activity;
            // From Android 13 the system denies this permission without asking; the service saves
            // to the app's own storage, which needs none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                downloadPodcast(vo);
                return;
            }

            // Below Android 13 the outcome arrives through the listener. granted starts the
            // download; denied only shows a toast, and the episode is not kept.
            permissionActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                getString(R.string.permission_request_write_storage),
                new PermissionActivity.PermissionListener() {
                    @Override
                    public void granted() {
                        downloadPodcast(vo);
                    }

                    @Override
                    public void denied() {
                        Toast.makeText(
                                activity, R.string.permission_request_write_storage_denied, Toast.LENGTH_LONG).show();
                    }
                });
        }
    }

    /**
     * Called for every requestPodCastList. The reply comes back on the main thread through
     * HttpTask.
     */
    private void loadPodcastList(Context context, String programId) {
        // The list is emptied and the spinner shown before the request goes out.
        adapter.clear();
        progressBar.setVisibility(View.VISIBLE);

        // HttpRequests appends these parameters to the URL as a query string, because this is a
        // GET request.
        HashMap<String, String> data = new HashMap<>();
        data.put("method", "appController");
        data.put("reqId", "CUC004S");
        data.put("programId", programId);
        // The channel is fixed here rather than passed in.
        data.put("channel", "CH_A");

        // Passing this as the ViewAliveCheck selects the overload with no loading dialog. HttpTask
        // drops the callback once the view is gone, and turns a JSONException thrown in success
        // into a call to fail().
        HttpRequests.httpGetRequest(context, "https://broadcaster.example/app2.do", data,
                new HttpTask.HttpCallback() {
                    @Override
                    public void success(String response) throws JSONException {
                        JSONObject json = new JSONObject(response);
                        // The reply must be an object holding a programList array. An empty array
                        // adds no rows but still hides the spinner.
                        JSONArray array = json.getJSONArray("programList");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);

                            PodCastEpisode podCast = new PodCastEpisode();
                            // programId comes from the request, not the reply, so every row is
                            // tied to the program that was asked for.
                            podCast.setProgramId(programId);
                            // All four fields are required. If item 3 of 10 lacks one,
                            // JSONException stops the loop, and the two items already added stay
                            // in the adapter.
                            podCast.setTitle(object.getString("podTitle"));
                            podCast.setFileUrl(object.getString("podDownUrl"));
                            podCast.setDate(object.getString("podDate"));
                            podCast.setDownloadFileName(object.getString("fileName"));

                            adapter.addPodCastVO(podCast);
                        }

                        // The adapter is filled regardless, but the spinner and list refresh touch
                        // views only when isViewInLayout() holds.
                        if (isViewInLayout()) {
                            progressBar.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                            // Runs after the rows exist, so the newly added episodes receive their
                            // download states.
                            refreshList();
                        }
                    }

                    @Override
                    public void fail() {
                        if (isViewInLayout()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        FragmentActivity activity = getActivity();
                        // getString needs an attached fragment, so the toast is shown only while
                        // added.
                        if (activity != null && isAdded()) {
                            Toast.makeText(getContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
                        }
                    }
                },
            this
        );
    }

    /**
     * Called from the permission path and again from onServiceConnected. On that second call
     * downloadService is already set, so the else branch queues the stored episode.
     */
    private void downloadPodcast(PodCastEpisode podcast) {
        if (downloadService == null) {
            // Not connected yet: the episode is stored, and onServiceConnected queues it after
            // binding.
            pendingDownload = podcast;
            ListUtils.let(getActivity(), (context) -> {bindDownloadService(context);});
        } else {
            downloadService.addDownload(podcast);
        }

        // activity may be null here if the fragment is detached; it is passed on unchanged.
        FragmentActivity activity = getActivity();
        // The review flow is requested on every call, including when the download itself is
        // deferred.
        AppUtilsKt.requestInAppReviewFlow(activity, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Binding on attach means the service is usually connected before the first download
        // request.
        bindDownloadService(context);
    }

    /**
     * Each call builds new views and reattaches the same adapter and listener, so rows loaded
     * earlier appear again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_replay_list, container, false);

        replayList = view.findViewById(R.id.rcv_replay_list);
        progressBar = view.findViewById(R.id.progress_loading);

        // container must be non-null; a null container throws NullPointerException here.
        LinearLayoutManager llm = new LinearLayoutManager(container.getContext());

        replayList.setLayoutManager(llm);
        replayList.addItemDecoration(new DividerItemDecoration(getContext(),
                llm.getOrientation()));
        replayList.setAdapter(adapter);

        // Disabling change animations stops the cross-fade RecyclerView plays when a row changes
        // in place, which would make rows flash on each refresh.
        RecyclerView.ItemAnimator animator = replayList.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // The fragment becomes the row-action listener, so taps on rows arrive in onPodCastAction.
        adapter.setOnPodCastActionListener(this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The listener is removed only if a connection was made; the binding made in onAttach
        // is released either way.
        if (downloadService != null) {
            downloadService.removeListener(this);
        }
        if (getActivity() != null) {
            getActivity().unbindService(downloadConnection);
        }
    }

    @Override
    public void onPodCastAction(PodCastEpisode vo) {
        // ONLINE starts a download through the permission check, and DOWNLOADING cancels it. Any
        // other state is ignored.
        switch (vo.getPodCastState()) {
            case ONLINE:
                requestDownload(vo);
                break;
            case DOWNLOADING:
                if (downloadService != null) {
                    downloadService.removeDownload(vo);
                }
                break;

        }
    }

    @Override
    public void refreshList() {
        String downloadFileName = null;
        ArrayList<PodCastEpisode> downloadingList = null;

        // Without a connected service, both values stay null and only the scanned downloaded files
        // are passed on.
        if (downloadService != null) {
            downloadingList = downloadService.getCurrentDownloadList();
            downloadService.getCurrentDownloadVO();
            downloadFileName = downloadService.getCurrentDownloadVO().getDownloadFileName();
        }

        List<PodCastEpisode> downloadedList = DownloadFileScanner.getDownloadFileList(getContext(), downloadFileName);
        // The adapter receives the queue, which may be null, together with the files found on
        // disk, and sets the row states from both.
        adapter.updateDownloadList(downloadingList, downloadedList);
    }

    /**
     * The view must already exist, because loadPodcastList uses progressBar, which onCreateView
     * assigns.
     */
    public void requestPodCastList(ProgramItem program) {
        // program must be non-null.
        loadPodcastList(getContext(), program.getProgramId());
    }

}
