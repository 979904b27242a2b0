/*
 * Opens TBSNewsActivity and feeds its web view's client simulated taps by calling
 * shouldOverrideUrlLoading directly, as the WebView engine would. A false return means the page
 * loads the link itself. A true return means the client handled it, and the test then reads the
 * Intent the activity started from Robolectric's shadow. The cases cover allowed domains, a known
 * app's link, a packagename query parameter, the browser fallback, a tel: link and an intent:
 * link.
 */
package com.zalmevo.tbs.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSNewsActivity;
import com.zalmevo.tbs.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/** Where a link tapped in the news page goes: TBSWebView's allowed domains and its outside-app routing. */
@RunWith(HostRunner.class)
public class TBSWebViewTest {
    private TBSNewsActivity news;
    private TBSWebView web;

    @Before
    public void openNews() {
        // setup() takes the activity through create, start and resume, so the layout and the
        // client the app sets are in place before any tap.
        news = Robolectric.buildActivity(TBSNewsActivity.class).setup().get();
        web = news.findViewById(R.id.webView);
    }

    /** The engine asks the client about a link the user tapped. */
    private boolean tap(String url) {
        // The request claims a main-frame GET with a user gesture and no headers, as a real tap
        // would; only the URL changes between cases.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The client comes from the shadow, which holds the one the app set on the view, so the
        // app's own routing is exercised.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    @Test
    public void linksInsideTheAllowedDomainsStayInThePage() {
        assertFalse(tap("https://m.news.example/news/view.do?id=3"));
        assertFalse(tap("https://r-log.dable.io/track"));
        // Staying in the page means no activity was started.
        assertNull(shadowOf(news).getNextStartedActivity());
        List<Intent> sent = shadowOf(news.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, so earlier ones sent while the activity set up do
        // not matter; with no broadcast at all this line would throw.
        assertEquals(TBSWebView.ACTION_NAVIGATION, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void linksOutsideGoToTheirApps() {
        assertTrue(tap("https://www.youtube.com/watch?v=abc"));
        Intent youtube = shadowOf(news).getNextStartedActivity();
        // A YouTube link is handed to the YouTube app by package, with the tapped URL kept as its
        // data.
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("https://www.youtube.com/watch?v=abc", youtube.getDataString());

        assertTrue(tap("https://files.example/show.mp3?packagename=com.example.player"));
        // The packagename query parameter names the app that receives the link.
        assertEquals("com.example.player", shadowOf(news).getNextStartedActivity().getPackage());

        assertTrue(tap("https://www.example.org/page"));
        Intent browser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With no package set, any app that views the URL may open it.
        assertNull(browser.getPackage());
        assertEquals("https://www.example.org/page", browser.getDataString());

        assertTrue(tap("tel:0212345678"));
        Intent dial = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        // Unlike the outside links above, an intent: link returns false, so the client does not
        // report it as handled.
        assertFalse(tap("intent://open#Intent;scheme=tbs;x.y=z;end"));
    }
}
