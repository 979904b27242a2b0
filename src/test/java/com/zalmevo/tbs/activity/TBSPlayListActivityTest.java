/*
 * Checks that the play list started with programme FM_MUSIC on channel CH_A shows that programme's
 * two songs from the server, each as one line of text, in server order.
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.host.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(HostRunner.class)
public class TBSPlayListActivityTest {

    @Test
    public void listsTheSongsOfTheProgrammeAndChannelItIsStartedWith() throws Exception {
        Host.server();
        Application app = RuntimeEnvironment.getApplication();
        Host.device(app);
        Intent intent = new Intent(app, TBSPlayListActivity.class).putExtra("programId", "FM_MUSIC").putExtra("channel", "CH_A");
        TBSPlayListActivity activity = Robolectric.buildActivity(TBSPlayListActivity.class, intent).setup().get();
        View list = activity.findViewById(R.id.list_playlist);
        // Waits up to 10 s for exactly two texts in the list before comparing their order.
        assertTrue(Host.waitFor(() -> Screens.texts(list).size() == 2, 10000));
        assertEquals(List.of("Night Drive - Neon", "City Lights - Han River Trio"), Screens.texts(list));
    }
}
