/*
 * Shows the song list for one program and the program's name. The ID, channel and name are kept in
 * the fragment's arguments, set by newInstance or rewritten by updateData. loadArguments reads
 * them, shows or hides the name line and, when ID and channel are both non-empty, calls
 * requestPlaylist. That method refills the shared songs list from a JSON reply. The adapter wraps
 * that same list and is notified after each change.
 */
package com.zalmevo.tbs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.adapter.PlaylistAdapter;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.model.SongItem;
import com.zalmevo.tbs.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistFragment extends BaseFragment {
    /**
     * The adapter holds this same list, so rows change by mutating it and calling
     * notifyDataSetChanged.
     */
    private ArrayList<SongItem> songs = new ArrayList<>();
    private TextView programNameView;
    private ListView playlistView;
    private PlaylistAdapter adapter;

    private String programId;
    private String channel;
    private String programName;

    static PlaylistFragment newInstance(String programId, String channel, String programName) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putString("programId", programId);
        args.putString("channel", channel);
        args.putString("programName", programName);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes to programNameView and the adapter, so it must run after onCreateView. If the ID or
     * channel is null or empty, no request is sent and the current rows stay.
     */
    private void loadArguments(Context context) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            programId = bundle.getString("programId");
            channel = bundle.getString("channel");

            if (programId != null && channel != null
                    && !programId.isEmpty() && !channel.isEmpty()) {
                requestPlaylist(context);
            }

            // The default "" also replaces a stored null, so isEmpty below cannot throw.
            programName = bundle.getString("programName", "");
            if (programName.isEmpty()) {
                programNameView.setVisibility(View.GONE);
            } else {
                programNameView.setVisibility(View.VISIBLE);
                programNameView.setText(getString(R.string.title_program_name, programName));
            }
        }
    }

    private void requestPlaylist(Context context) {
        // songs is cleared before the request and again on success. A response therefore replaces
        // the list rather than appending to it. The list view is told at once, so it does not
        // keep the earlier program's rows.
        songs.clear();
        adapter.notifyDataSetChanged();

        HashMap<String, String> data = new HashMap<>();
        data.put("programId", programId);
        data.put("channel", channel);
        data.put("method", "appController");
        data.put("reqId", "CUC002S");

        HttpRequests.httpGetRequest(context, "https://broadcaster.example/app2.do", data, new HttpTask.HttpCallback() {
            @Override
            public void success(String response) throws JSONException {
                // getJSONArray and getString throw JSONException when playList or songTitle is
                // absent. optString gives "" for a missing songUrl, so such a song is still
                // listed.
                JSONObject json = new JSONObject(response);
                JSONArray array = json.getJSONArray("playList");

                songs.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    SongItem song = new SongItem();
                    String title = object.getString("songTitle");
                    String songUrl = object.optString("songUrl");

                    song.setTitle(title);
                    // The reply is not read for a singer, so each item gets an empty one.
                    song.setSinger("");
                    song.setSongUrl(songUrl);

                    songs.add(song);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void fail() {
                Toast.makeText(
                        getActivity(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
            }
        },
            this
        );
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        programNameView =  view.findViewById(R.id.tv_program_name);
        playlistView =  view.findViewById(R.id.list_playlist);

        // Views and adapter must exist before loadArguments runs, since it updates both.
        adapter = new PlaylistAdapter(container.getContext(), 0, songs);
        playlistView.setAdapter(adapter);

        loadArguments(container.getContext());

        return view;
    }

    /**
     * Reloads only if a value differs. With stored ("12","fm","Morning"), a call with
     * ("12","am","Morning") rewrites the arguments and fetches again, while the same three values
     * do nothing.
     */
    public void updateData(String programId, String channel, String programName) {
        if (!AppUtils.equals(programId, this.programId) ||
                !AppUtils.equals(channel, this.channel) ||
                !AppUtils.equals(programName, this.programName)) {
            Bundle bundle = getArguments() != null ? getArguments() : new Bundle();

            bundle.putString("programId", programId);
            bundle.putString("channel", channel);
            bundle.putString("programName", programName);

            setArguments(bundle);

            loadArguments(getContext());
        }
    }

}
