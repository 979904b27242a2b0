/*
 * Lists a program's photo galleries. onCreate reads programId and channel from the intent,
 * attaches a PhotoListAdapter to photoItems and requests the gallery list from the server. The
 * response is parsed into GalleryItems appended to that same list. Tapping an item opens
 * TBSPhotoDetailActivity with that gallery's image URLs.
 */
package com.zalmevo.tbs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.adapter.PhotoListAdapter;
import com.zalmevo.tbs.model.GalleryItem;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBSPhotoRoomActivity extends PermissionActivity {

    private String programId;
    private String channel;

    private ListView listView;
    private PhotoListAdapter adapter;
    /**
     * The adapter receives this same list object, so it is filled in place and never replaced;
     * ListView positions index directly into it.
     */
    private ArrayList<GalleryItem> photoItems;

    private void loadPhotoList(){

        // Emptied before each request, but the adapter is notified only after a successful
        // response.
        photoItems.clear();

        HashMap<String, String> params = new HashMap<String, String>() {{
            put("programId", programId);
            put("channel", channel);
            put("method", "appController");
            put("reqId", "CUU002S");
        }};

        HttpRequests.httpGetRequest(this, "https://broadcaster.example/app2.do", params, new HttpTask.HttpCallback() {
            @Override
            public void success(String response) throws JSONException {
                // getJSONArray and getString throw JSONException when a key is missing; the
                // callback declares it rather than catching it.
                JSONObject json = new JSONObject(response);
                JSONArray photoArray = json.getJSONArray("photoList");

                for (int i = 0; i < photoArray.length(); i++) {
                    JSONObject photo = photoArray.getJSONObject(i);
                    String title = photo.getString("photoTitle");
                    String date = photo.getString("photoRegDt");
                    String thumUrl = photo.getString("thumUrl");

                    ArrayList<String> imageUrlList = new ArrayList<String>();
                    // Each entry is an object whose photoUrl field holds the image address.
                    JSONArray urlArray = photo.getJSONArray("imageUrlList");

                    for(int j = 0; j < urlArray.length(); j++){
                        JSONObject img = urlArray.getJSONObject(j);
                        String imgUrl = img.getString("photoUrl");
                        imageUrlList.add(imgUrl);
                    }

                    GalleryItem item = new GalleryItem();
                    item.setTitle(title);
                    item.setDate(date);
                    item.setThumnailUrl(thumUrl);
                    item.setImageUrlList(imageUrlList);

                    photoItems.add(item);
                }

                // Redraws the list once all items are appended.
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
        setContentView(R.layout.activity_photo_room);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        programId = getIntent().getStringExtra("programId");
        channel = getIntent().getStringExtra("channel");

        photoItems = new ArrayList<GalleryItem>();

        listView = (ListView) findViewById(R.id.list_photo_room);
        adapter = new PhotoListAdapter(this, 0, photoItems);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> imageUrlList = photoItems.get(position).getImageUrlList();

                // A gallery with no image URLs shows a no-data message instead of opening an empty
                // detail screen.
                if(imageUrlList != null && imageUrlList.size() > 0) {
                    Intent intent = new Intent(TBSPhotoRoomActivity.this, TBSPhotoDetailActivity.class);
                    // Sent as a Serializable ArrayList, which the detail screen reads back with
                    // getSerializableExtra.
                    intent.putExtra("imageUrlList", imageUrlList);
                    startActivity(intent);
                }else{
                    Toast.makeText(TBSPhotoRoomActivity.this, getString(R.string.no_datas), Toast.LENGTH_SHORT).show();
                }

            }
        });

        loadPhotoList();

    }

}
