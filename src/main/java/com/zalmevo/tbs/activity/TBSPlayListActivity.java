/*
 * Shows a program's song list. onCreate reads programId and channel from the intent, attaches a
 * PlaylistAdapter to playItems and requests the list once. A successful response is parsed into
 * SongItems appended to that list, and then the adapter is notified.
 */
package com.zalmevo.tbs.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.adapter.PlaylistAdapter;
import com.zalmevo.tbs.model.SongItem;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBSPlayListActivity extends PermissionActivity {

    private String programId;
    private String channel;

    private ListView listView;
    private PlaylistAdapter adapter;
    /**
     * Shared with the adapter, so it is filled in place rather than replaced.
     */
    private ArrayList<SongItem> playItems;

    private void loadPlayList(){

        // Cleared first; the adapter is told only after a response has been parsed.
        playItems.clear();

        HashMap<String, String> params = new HashMap<String, String>() {{
            put("programId", programId);
            put("channel", channel);
            put("method", "appController");
            put("reqId", "CUC002S");
        }};

        HttpRequests.httpGetRequest(this, "https://broadcaster.example/app2.do", params, new HttpTask.HttpCallback() {
            @Override
            public void success(String response) throws JSONException {
                JSONObject json = new JSONObject(response);
                JSONArray playArray = json.getJSONArray("playList");

                for (int i = 0; i < playArray.length(); i++) {
                    JSONObject song = playArray.getJSONObject(i);

                    SongItem item = new SongItem();
                    String title = song.getString("songTitle");
                    // optString gives an empty string when songUrl is missing, while getString for
                    // the title throws JSONException. A song without a title therefore stops the
                    // parse, but one without a URL is kept.
                    String url = song.optString("songUrl");

                    item.setTitle(title);
                    // No singer is read from the response, so it is set blank.
                    item.setSinger("");
                    item.setSongUrl(url);
                    playItems.add(item);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void fail() {
                // On failure the list stays empty and only a message is shown.
                Toast.makeText(getApplicationContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
            }
        }, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        programId = getIntent().getStringExtra("programId");
        channel = getIntent().getStringExtra("channel");

        playItems = new ArrayList<SongItem>();

        listView = (ListView) findViewById(R.id.list_playlist);
        adapter = new PlaylistAdapter(this, 0, playItems);
        listView.setAdapter(adapter);

        loadPlayList();

    }

}
