/*
 * Shows one NewsItem received under the "newsData" extra: its title, a reformatted date, an
 * optional image and the body followed by the writer's name and email. The heading text is chosen
 * separately from the "channel" extra, so a missing news item still gets a heading.
 */
package com.zalmevo.tbs.obsolete;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.BaseActivity;
import com.zalmevo.tbs.model.NewsItem;

@Deprecated
public class TBSRecentNewsDetailActivity extends BaseActivity {

    private TextView dateView;
    private TextView titleView;
    private ImageView imageView;
    private TextView detailView;
    private NewsItem newsItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_news_detail);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = findViewById(R.id.text_news_title);
        dateView = findViewById(R.id.text_news_date);
        imageView = findViewById(R.id.image_news_detail);
        detailView = findViewById(R.id.text_news_detail);

        // When the extra is absent, the views keep whatever their layout defines.
        newsItem = (NewsItem) getIntent().getSerializableExtra("newsData");
        if(newsItem != null) {
            titleView.setText(newsItem.getTitle());

            String date = newsItem.getDate();
            // A null or empty date leaves the date line blank instead of running the substring
            // steps.
            if(date == null || date.equals("")) {
                dateView.setText("");
            }
            else {
                // Format the compact date string as yyyy-MM-dd HH:mm
                String year = date.substring(0, 4);
                // Fixed positions assume at least 12 characters (4 year, 2 month, 2 day, 2 hour, 2
                // minute); any characters after the twelfth are ignored.
                String month = date.substring(4, 6);
                String day = date.substring(6, 8);
                String hour = date.substring(8, 10);
                String minute = date.substring(10, 12);
                dateView.setText(year + "-" + month + "-" + day + " " + hour + ":" + minute);
            }

            // The list screen trims this link, so an empty string here means there is no image to
            // show.
            if(!newsItem.getImageUrl().equals("")) {
                // Glide fetches the image asynchronously and ties the request to this activity's
                // lifecycle.
                Glide.with(this).load(newsItem.getImageUrl()).into(imageView);
            }
            else {
                // GONE, not INVISIBLE, so the image takes no space in the layout.
                imageView.setVisibility(View.GONE);
            }

            // The body, a blank line, then the writer and the writer's email on separate lines.
            detailView.setText(newsItem.getContent() + "\n\n" + newsItem.getWriter() + "\n" + newsItem.getWriterEmail());
        }

        MediaType channel = (MediaType) getIntent().getSerializableExtra("channel");
        // This local variable hides the titleView field and refers to a different view, the screen
        // heading.
        TextView titleView = findViewById(R.id.recent_news_detail_title);
        // Only FM_CHANNEL, which the list screen also passes for TV_CHANNEL, gets the
        // recent_news_activity heading. Any other channel and a missing extra get the English
        // heading.
        if(channel == MediaType.FM_CHANNEL) {
            titleView.setText(R.string.recent_news_activity);
        }
        else {
            titleView.setText(R.string.recent_news_eng_activity);
        }
    }
}
