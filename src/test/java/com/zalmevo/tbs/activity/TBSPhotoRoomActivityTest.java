/*
 * Checks the photo room for one programme. Its albums load from the server into a list, and an
 * album with no images shows a toast instead of opening. An album with images opens a detail
 * screen whose page stacks those images. The detail screen is built from the intent the room
 * started, as the system would do.
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TBSPhotoRoomActivityTest {

    @Test
    public void albumsOfTheProgrammeOpenTheirImagesAndAnAlbumWithoutImagesGivesTheToast() throws Exception {
        Host.server();
        Host.putData("photos", "{\"FM_MORNING\": ["
                + "{\"title\": \"Guests\", \"date\": \"2024-05-06\", \"images\": [\"https://img.broadcaster.example/photo/a.png\", \"https://img.broadcaster.example/photo/b.png\"]},"
                + "{\"title\": \"Empty\", \"date\": \"2024-05-01\", \"images\": []}]}");
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, TBSPhotoRoomActivity.class).putExtra("programId", "FM_MORNING").putExtra("channel", "CH_A");
        TBSPhotoRoomActivity room = Robolectric.buildActivity(TBSPhotoRoomActivity.class, start).setup().get();
        ListView list = room.findViewById(R.id.list_photo_room);
        // Waits up to 10 s for both FM_MORNING albums to be laid out as rows, in the order the
        // server lists them.
        assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 10000));
        assertEquals("Guests", ((TextView) list.getChildAt(0).findViewById(R.id.text_photo_title)).getText().toString());
        assertEquals("Empty", ((TextView) list.getChildAt(1).findViewById(R.id.text_photo_title)).getText().toString());

        // Clicking the album whose images array is empty shows the no_datas toast.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(room.getString(R.string.no_datas), ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detailIntent = shadowOf(room).getNextStartedActivity();
        TBSPhotoDetailActivity detail = Robolectric.buildActivity(TBSPhotoDetailActivity.class, detailIntent).setup().get();
        String page = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webview_photoroom)).getLastLoadDataWithBaseURL().data;
        // Each image becomes a full-width img followed by an empty paragraph, in server order,
        // inside a fixed HTML frame.
        assertEquals("<HTML><HEAD></HEAD><BODY style='margin: 0; padding: 10'>"
                + "<img width=\"100%\" src=\"https://img.broadcaster.example/photo/a.png\"><p></p>"
                + "<img width=\"100%\" src=\"https://img.broadcaster.example/photo/b.png\"><p></p></BODY></HTML>", page);
    }
}
