/*
 * Opens the news list from both entry points on the main screen, then checks its web view. Pulling
 * down refreshes the page, and the back key walks the web history before finishing. pull drives a
 * real touch gesture, then draws frames by hand so the refresh view's animations run to their end.
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.fragment.DrawerScreen;
import com.zalmevo.tbs.fragment.FmRadioFragment;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.views.TBSWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TBSNewsActivityTest {

    private static final String NEWS_LIST = "https://m.news.example/news/newsAppList.do?grd_800=visit";

    /** The user's finger pulls the view down from its top; the display then draws the frames that follow. */
    private static void pull(View view) {
        // All events share one down time, and each move's event time grows with y, so the finger
        // covers 1190 px in about 1.3 s.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty moves of 60 px, from y 60 to y 1200, make one long downward drag.
        for (int y = 60; y <= 1200; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Five frames 200 ms apart give one simulated second for the animations that follow
        // release.
        for (int i = 0; i < 5; i++) {
            // As ViewRootImpl does for each frame: stamp the drawing time, then draw (view animations end on a frame).
            ReflectionHelpers.setField(ReflectionHelpers.getField(view, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            view.draw(new Canvas(frame));
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        }
        // Idling the main looper then runs whatever the gesture and the frames posted to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tickerAndNewsButtonOpenTheNewsListThatRefreshesAndGoesBackThroughItsHistory() throws Exception {
        Host.server();
        TBSMainActivity main = DrawerScreen.start();
        // The ticker text lives in FmRadioFragment, so the test finds that fragment among the main
        // screen's fragments to click its recent-news text.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FmRadioFragment) fragment.requireView().findViewById(R.id.text_recent_news_content).performClick();
        }
        // The ticker opens TBSNewsActivity; the intent from btn_news is the one then used to build
        // the screen.
        assertEquals(TBSNewsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_news).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();

        TBSNewsActivity news = Robolectric.buildActivity(TBSNewsActivity.class, intent).setup().get();
        TBSWebView web = news.findViewById(R.id.webView);
        ShadowWebView engine = shadowOf(web);
        assertEquals(NEWS_LIST, engine.getLastLoadedUrl());

        pull(news.findViewById(R.id.swipeLayout));
        // One pull gives exactly one reload, and the refresh indicator is off again afterwards.
        assertEquals(1, engine.getReloadInvocations());
        assertFalse(((SwipeRefreshLayout) news.findViewById(R.id.swipeLayout)).isRefreshing());

        // The engine keeps the list and an article it went to in its history.
        engine.pushEntryToHistory(NEWS_LIST);
        engine.pushEntryToHistory("https://m.news.example/news/view.do?id=1");
        // With an article in the history, the first back goes back in the engine and keeps the
        // screen open; the second back finishes it.
        news.onBackPressed();
        assertEquals(1, engine.getGoBackInvocations());
        assertFalse(news.isFinishing());
        news.onBackPressed();
        assertTrue(news.isFinishing());
    }
}
