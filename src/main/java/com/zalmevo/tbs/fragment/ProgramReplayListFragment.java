/*
 * Fetches and shows the replay episodes of one program on either the FM or the TV channel.
 * newInstance stores the channel in the arguments, onCreate reads it back, and onAttach gives the
 * parent fragment to the ReplayAdapter as its play listener. The host calls requestProgram with
 * the program ids; loadReplays sends them to the server and turns the reply into ReplayProgram
 * rows. updateCurrentReplay and updatePlayingState then pass the player's state down to the
 * adapter. Callbacks arrive on the main thread and are dropped once the fragment's view is gone.
 */
package com.zalmevo.tbs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.adapter.ReplayAdapter;
import com.zalmevo.tbs.model.ReplayProgram;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.AppUtilsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Lists the replays of one program for the FM or TV channel given through newInstance. The list
 * stays empty until requestProgram is called.
 */
public class ProgramReplayListFragment extends BaseFragment {

    private RecyclerView replayList;
    private ProgressBar progressBar;
    /**
     * FM by default; onCreate replaces it whenever arguments exist.
     */
    private MediaType channelType = MediaType.FM_CHANNEL;
    /**
     * Both ids stay empty until requestProgram sets them, and both are sent with every request.
     */
    private String programId = "";
    private String programTableId = "";
    /**
     * Kept across view re-creation; onCreateView attaches it to each new list.
     */
    private ReplayAdapter adapter = new ReplayAdapter();

    /**
     * Clears the list and shows the progress bar before the channel check, so an unsupported
     * MediaType throws with the list already emptied.
     */
    private void loadReplays(MediaType channel) {
        adapter.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
        String channelCode;
        // FM_CHANNEL maps to CH_A and TV_CHANNEL maps to CH_B. Any other MediaType reaches the
        // throw.
        if (channel.equals(MediaType.FM_CHANNEL)) {
            channelCode = "CH_A";
        } else if (channel.equals(MediaType.TV_CHANNEL)) {
            channelCode = "CH_B";
        } else {
            throw new IllegalArgumentException("Invalid Channel");
        }
        // These parameters become the query string of a GET request.
        HashMap<String, String> params = new HashMap<>();
        params.put("method", "appController");
        params.put("reqId", "CUB002S");
        params.put("channel", channelCode);
        // Empty strings are sent when requestProgram has not supplied ids.
        params.put("programId", programId);
        params.put("programTableId", programTableId);

        // this is passed as the ViewAliveCheck, so HttpTask drops the callback once the view is
        // gone. A JSONException thrown in success becomes a call to fail(), which hides the
        // spinner and shows the toast.
        HttpRequests.httpGetRequest(getContext(),
                "https://broadcaster.example/app2.do", params, new HttpTask.HttpCallback() {

                    @Override
                    public void success(String result) throws JSONException {
                        // The response must be a JSON array. A malformed body, or a missing key in
                        // any entry, throws JSONException out of success after earlier entries
                        // were already added to the adapter.
                        JSONArray ja = new JSONArray(result);
                        for (int idx = 0; idx < ja.length(); idx++) {
                            JSONObject jo = ja.getJSONObject(idx);
                            ReplayProgram replay = new ReplayProgram();
                            // Only FM and TV reach this point, so every non-FM replay is marked as
                            // VOD.
                            replay.setMode(channel == MediaType.FM_CHANNEL ? "AOD" : "VOD");
                            replay.setProgramId(programId);
                            // The title goes through AppUtilsKt.toText before it is stored; the
                            // date is stored as the content unchanged.
                            replay.setTitle(AppUtilsKt.toText(jo.getString("programTitle")));
                            replay.setContent(jo.getString("programDate"));
                            // The key is read exactly as spelled; a differently named key throws.
                            replay.setReplayUrl(jo.getString("programReaplyUrl"));
                            adapter.addReplayVO(replay);
                        }
                        // Items are added to the adapter even when this check fails; only the
                        // redraw and hiding the progress bar depend on it.
                        if (isViewInLayout()) {
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void fail() {
                        if (isViewInLayout()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        // getString needs the fragment attached, so the toast is skipped once
                        // detached.
                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
                        }
                    }
                }, this
        );
    }

    /**
     * The channel type goes into the arguments so it is restored when the framework re-creates the
     * fragment.
     */
    public static ProgramReplayListFragment newInstance(MediaType type) {
        ProgramReplayListFragment fragment = new ProgramReplayListFragment();
        Bundle bnd = new Bundle();
        bnd.putSerializable("channel_type", type);
        fragment.setArguments(bnd);
        return fragment;
    }

    private void forwardReplayListener(Fragment fragment) {
        if (fragment instanceof ReplayAdapter.OnMediaPlayListener) {
            adapter.setReplayListener((ReplayAdapter.OnMediaPlayListener) fragment);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Only a parent fragment implementing OnMediaPlayListener becomes the adapter's listener.
        // Otherwise the adapter keeps its current one.
        super.onAttach(context);
        // pass the parent fragment on to the adapter as its replay listener
        ListUtils.let(getParentFragment(), next -> forwardReplayListener(next));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bnd = getArguments();
        // The adapter receives the activity here, before any view exists. Fragments are attached
        // before onCreate, so getActivity() is set at this point.
        adapter.setActivity(getActivity());
        if (bnd != null) {
            // A bundle without "channel_type" leaves channelType null, and loadReplays then fails
            // on channel.equals.
            channelType = (MediaType)bnd.getSerializable("channel_type");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_replay_list, container, false);

        replayList = view.findViewById(R.id.rcv_replay_list);
        progressBar = view.findViewById(R.id.progress_loading);

        // container must be non-null here.
        LinearLayoutManager llm = new LinearLayoutManager(container.getContext());
        // setup recyclerview with linear layout mng
        replayList.setLayoutManager(llm);
        // add a divider between items
        replayList.addItemDecoration(new DividerItemDecoration(getContext(), llm.getOrientation()));
        // The same adapter is reused whenever the view is re-created, so rows already loaded stay.
        replayList.setAdapter(adapter);

        return view;
    }

    /**
     * loads the replay list of the given program from the server
     */
    public void requestProgram(String id, String tableId) {
        // The ids are stored in fields first, because loadReplays reads the fields rather than
        // taking parameters. The view must already exist, since loadReplays uses progressBar.
        programId = id;
        programTableId = tableId;
        loadReplays(channelType);
    }

    /**
     * updates the adapter's current replay
     */
    public void updateCurrentReplay(String title, String url) {
        adapter.updateCurrentReplay(title, url);
    }

    /**
     * updates the adapter's player state
     */
    public void updatePlayingState(boolean playing) {
        adapter.updatePlayerState(playing);
    }
}
