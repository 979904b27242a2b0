/*
 * Downloads a podcast episode and cancels a second one from the podcast list on the AOD screen.
 * The download goes through DownloadManager and is checked for progress text, a completion icon,
 * no permission request, a PrefStore record and a byte-identical file. A dropped network must not
 * enqueue it again. The cancelled download must leave no file and no extra record. The progress
 * and icon helpers read the row whose title matches, returning neutral values while that row is
 * not bound.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(HostRunner.class)
public class PodcastEpisodeListFragmentTest {

    @Test
    public void downloadsAnEpisodeWithProgressAndCancelsAnother() throws Exception {
        TBSMainActivity main = MainScreen.open();
        Application app = main.getApplication();
        main.findViewById(R.id.image_aod).performClick();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.spinner_type) != null, 5000));
        ((Spinner) main.findViewById(R.id.spinner_type)).setSelection(1);
        Fragment aod = main.getSupportFragmentManager().findFragmentByTag("AodPodcastFragment");
        RecyclerView list = aod.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PodcastEpisodeListFragment).findFirst().get().requireView().findViewById(R.id.rcv_replay_list);

        // Host.deliverStarts delivers the service starts recorded for MainScreen.services, so
        // download work requested by the screen can run.
        Host.deliverStarts(app, MainScreen.services);
        MainScreen.tap(list, R.id.tv_pod_cast_title, "Book Talk #2", R.id.btn_pod_cast_action);
        // The pattern accepts 1% to 99%, one digit from 1 to 9 and an optional second digit, so
        // neither "0%" nor "100%" counts as progress in flight.
        assertTrue(Host.waitFor(() -> progress(list, "Book Talk #2").matches("[1-9][0-9]?%"), 5000));
        assertTrue(Host.waitFor(() -> icon(list, "Book Talk #2") == R.drawable.ic_baseline_check_circle_24, 10000));
        // Downloading into the app's own external folder must not request any runtime permission.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(PrefStore.getDownloadedPodCast(app).stream().anyMatch(e -> e.getTitle().equals("Book Talk #2")));
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ep2.mp3");
        try (InputStream served = new URL("https://stream.example/pod/book/ep2.mp3").openStream()) {
            // The saved file must hold exactly the bytes served at the episode URL.
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        // the network drops after the download: it stays in the download list (removing it deletes its file)
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored once the offline case has been
        // checked.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The connectivity broadcast lets the app's receivers react to the lost network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle(500);
        // Still a single enqueued request: losing the network did not start the download again.
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        MainScreen.tap(list, R.id.tv_pod_cast_title, "Book Talk #1", R.id.btn_pod_cast_action);
        // While the second download runs, its button shows the cancel icon; a second tap cancels
        // it.
        assertTrue(Host.waitFor(() -> icon(list, "Book Talk #1") == R.drawable.ic_baseline_cancel_24, 2000));
        MainScreen.tap(list, R.id.tv_pod_cast_title, "Book Talk #1", R.id.btn_pod_cast_action);
        assertTrue(Host.waitFor(() -> icon(list, "Book Talk #1") == R.drawable.ic_download, 5000));
        // Two more seconds let any late completion happen before checking that nothing was saved.
        Host.idle(2000);
        assertFalse(new File(file.getParentFile(), "ep1.mp3").exists());
        // Only the first episode is recorded; the cancelled one added no entry.
        assertEquals(1, PrefStore.getDownloadedPodCast(app).size());
    }

    private static String progress(RecyclerView list, String title) {
        View row = MainScreen.row(list, R.id.tv_pod_cast_title, title);
        TextView progress = row == null ? null : row.findViewById(R.id.tv_download_progress);
        // Empty when the row is not bound or its progress text is hidden, so the regex above only
        // sees visible progress.
        return progress != null && progress.isShown() ? progress.getText().toString() : "";
    }

    private static int icon(RecyclerView list, String title) {
        View row = MainScreen.row(list, R.id.tv_pod_cast_title, title);
        // Returns 0, never a valid resource id, when the row is not bound.
        return row == null ? 0 : shadowOf(((ImageButton) row.findViewById(R.id.btn_pod_cast_action)).getDrawable()).getCreatedFromResId();
    }
}
