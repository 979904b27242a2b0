/*
 * Follows the drawer's report row to the report page and checks its web view. The page's file
 * input opens a chooser, and the picked file goes back to the page's callback. The back key walks
 * the web history before finishing.
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.fragment.DrawerScreen;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.views.TBSWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TBSReportingActivityTest {

    @Test
    public void reportRowOpensTheReportPageWhoseFileChooserGetsThePickedFile() throws Exception {
        Host.server();
        TBSMainActivity main = DrawerScreen.start();
        DrawerScreen.openMenu(main, R.string.menu_report);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TBSReportingActivity.class.getName(), intent.getComponent().getClassName());

        TBSReportingActivity reporting = Robolectric.buildActivity(TBSReportingActivity.class, intent).setup().get();
        TBSWebView web = reporting.findViewById(R.id.webView);
        assertEquals("https://m.news.example/news/getAppReport.do?grd_800=visit", shadowOf(web).getLastLoadedUrl());

        // The page's file input asks the engine for a file; the user picks one in the chooser.
        List<Uri[]> picked = new ArrayList<>();
        // The chooser params are null, and picked collects each array handed to the callback.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, null);
        ShadowActivity.IntentForResult chooser = shadowOf(reporting).getNextStartedActivityForResult();
        // 101100 is the request code the report screen uses for its chooser, and the result
        // delivered under that intent is what reaches the callback.
        assertEquals(101100, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://media/external/images/media/7");
        shadowOf(reporting).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked.get(0));
        // Once answered, the view no longer holds the callback.
        assertNull(web.getFilePathCallback());

        shadowOf(web).pushEntryToHistory("https://m.news.example/news/getAppReport.do?grd_800=visit");
        shadowOf(web).pushEntryToHistory("https://m.news.example/news/getAppReport.do?title=x");
        // The history holds the start page plus one more entry, so the first back keeps the screen
        // open and the second finishes it.
        reporting.onBackPressed();
        assertFalse(reporting.isFinishing());
        reporting.onBackPressed();
        assertTrue(reporting.isFinishing());
    }
}
