/*
 * Fetches recent news as a JSON array from a remote endpoint and lists the titles, choosing one of
 * two request ids from the "channel" intent extra. onCreate sets up the two lists and the adapter
 * before calling loadNews or loadEnglishNews, because the callbacks fill those lists. Each
 * callback adds a title and its matching NewsItem in the same iteration, stores a joined headline
 * string in PrefStore and refreshes the adapter. Tapping a row sends the NewsItem at that position
 * to the detail screen, so titles and newsItems must stay index-aligned.
 */
package com.zalmevo.tbs.obsolete;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.BaseActivity;
import com.zalmevo.tbs.model.NewsItem;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask.HttpCallback;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.PrefStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

@Deprecated
public class TBSRecentNewsActivity extends BaseActivity {

    private ListView newsListView;
    /**
     * Wraps titles directly, so items added to that list show up once notifyDataSetChanged is
     * called.
     */
    private ArrayAdapter<String> adapter;
    private ArrayList<String> titles;
    /**
     * Kept parallel to titles: entry n holds the full record for row n.
     */
    private ArrayList<NewsItem> newsItems;

    /**
     * Same flow as loadNews, but with a different reqId, and the headline string goes to the
     * English preference key.
     */
    private void loadEnglishNews() {
        HashMap<String, String> requestparams = new HashMap<>();
        requestparams.put("method", "appController");
        requestparams.put("reqId", "CFF004S");

        HttpRequests.httpGetRequest(this, "https://news.example/app2.do", requestparams, new HttpCallback() {
            @Override
            public void fail() {
                Toast.makeText(getApplicationContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(String result) throws JSONException {
                JSONArray array = new JSONArray(result);

                // An empty array is handled as a failure, so the user sees the error toast and
                // nothing is stored.
                if(array.length() > 0) {
                    StringBuilder builder = new StringBuilder();

                    // Every object must carry all seven keys read below; getString throws
                    // JSONException on a missing key, and success declares that exception.
                    for(int n = 0; n < array.length(); ++n) {
                        JSONObject object = array.getJSONObject(n);
                        String title = AppUtilsKt.toText(object.getString("title"));
                        // Builds a ticker-style line: titles "A" and "B" give "- A     - B     ",
                        // with five trailing spaces after each title.
                        builder.append("- ").append(title).append("     ");

                        titles.add(title);

                        NewsItem newsItem = new NewsItem();
                        newsItem.setTitle(title);
                        newsItem.setContent(AppUtilsKt.toText(object.getString("content")));
                        // Trimmed so that a whitespace-only link becomes empty, which makes the
                        // detail screen hide the image.
                        newsItem.setImageUrl(object.getString("attLink800").trim());
                        // Stored raw; the detail screen slices this string by fixed character
                        // positions.
                        newsItem.setDate(object.getString("writeDate"));
                        newsItem.setWriter(object.getString("writer"));
                        newsItem.setWriterEmail(object.getString("writerEmail"));
                        newsItems.add(newsItem);
                    }
                    PrefStore.setRecentFirstNewsEng(TBSRecentNewsActivity.this, builder.toString());
                } else {
                    fail();
                }

                // Runs on both branches, including after fail() in the empty case.
                adapter.notifyDataSetChanged();
            }

        }, true);
    }

    /**
     * Requests reqId CFF001S and stores the joined titles through setRecentFirstNews.
     */
    private void loadNews() {
        HashMap<String, String> requestparams = new HashMap<>();
        requestparams.put("method", "appController");
        requestparams.put("reqId", "CFF001S");

        HttpRequests.httpGetRequest(this, "https://news.example/app2.do", requestparams, new HttpCallback() {
            @Override
            public void fail() {
                Toast.makeText(getApplicationContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(String result) throws JSONException {
                JSONArray array = new JSONArray(result);

                if(array.length() > 0) {
                    StringBuilder builder = new StringBuilder();

                    for(int n = 0; n < array.length(); ++n) {
                        JSONObject object = array.getJSONObject(n);
                        String title = AppUtilsKt.toText(object.getString("title"));
                        builder.append("- ").append(title).append("     ");

                        titles.add(title);

                        NewsItem newsItem = new NewsItem();
                        newsItem.setTitle(title);
                        newsItem.setContent(AppUtilsKt.toText(object.getString("content")));
                        newsItem.setImageUrl(object.getString("attLink800").trim());
                        newsItem.setDate(object.getString("writeDate"));
                        newsItem.setWriter(object.getString("writer"));
                        newsItem.setWriterEmail(object.getString("writerEmail"));
                        newsItems.add(newsItem);
                    }
                    PrefStore.setRecentFirstNews(TBSRecentNewsActivity.this, builder.toString());
                } else {
                    fail();
                }

                adapter.notifyDataSetChanged();
            }

        }, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_news);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        newsListView = findViewById(R.id.list_news);
        titles = new ArrayList<>();
        newsItems = new ArrayList<>();
        // simple_list_item_1 shows each title as a single text row.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);

        // Null when the extra is missing, and null falls to the English branch below.
        MediaType channel = (MediaType) getIntent().getSerializableExtra("channel");

        newsListView.setAdapter(adapter);
        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TBSRecentNewsActivity.this, TBSRecentNewsDetailActivity.class);
                // The position indexes newsItems, which works only because it is filled in step
                // with the adapter's titles list.
                intent.putExtra("newsData", newsItems.get(position));
                // FM_CHANNEL and TV_CHANNEL, which load the same list, are passed as FM_CHANNEL;
                // EFM_CHANNEL or a missing extra are passed as EFM_CHANNEL.
                intent.putExtra("channel", (channel == MediaType.FM_CHANNEL || channel == MediaType.TV_CHANNEL ? MediaType.FM_CHANNEL : MediaType.EFM_CHANNEL));
                startActivity(intent);

                // Replaces the default transition with the detail screen sliding up from the
                // bottom while this one fades.
                overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
            }
        });

        TextView titleView = findViewById(R.id.recent_news_title);
        // The same FM/TV test decides the link to the detail screen, so the heading and the
        // request stay consistent.
        if(channel == MediaType.FM_CHANNEL || channel == MediaType.TV_CHANNEL) {
            titleView.setText(R.string.recent_news_activity);
            loadNews();
        }
        else {
            titleView.setText(R.string.recent_news_eng_activity);
            loadEnglishNews();
        }
    }
}
