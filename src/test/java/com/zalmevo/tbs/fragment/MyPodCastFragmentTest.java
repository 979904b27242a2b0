/*
 * Plays a downloaded podcast episode on the my-podcast screen and checks the delete rules. Two
 * episodes are seeded first, each as a file in the app's external Downloads folder plus a record
 * in PrefStore. The test then opens the screen from the drawer and plays one of them. The playing
 * episode cannot be deleted, while the other one disappears from both the list and the disk.
 * Host.waitFor polls each condition up to its timeout in milliseconds, so asynchronous list
 * loading and playback can finish before the asserts.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.model.PodCastEpisode;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(HostRunner.class)
public class MyPodCastFragmentTest {

    @Test
    public void listsTheDownloadedFilesPlaysOneAndDeletesOnlyAnotherOne() throws Exception {
        TBSMainActivity main = MainScreen.open();
        PlayerService player = main.getPlayerService();
        // ep2 is recorded before ep1.
        File ep2 = downloaded(main.getApplication(), "Book Talk #2", "2024-05-02 10:00", "https://stream.example/pod/book/ep2.mp3");
        File ep1 = downloaded(main.getApplication(), "Book Talk #1", "2024-04-25 10:00", "https://stream.example/pod/book/ep1.mp3");

        DrawerScreen.openMenu(main, R.string.menu_podcast);
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.rcv_my_pod_cast) != null, 5000));
        RecyclerView list = main.findViewById(R.id.rcv_my_pod_cast);
        assertTrue(Host.waitFor(() -> MainScreen.row(list, R.id.tv_replay_title, "Book Talk #1") != null, 5000));
        // Only the date part of the stored "2024-05-02 10:00" is shown in the row.
        assertEquals("2024-05-02", ((TextView) MainScreen.row(list, R.id.tv_replay_title, "Book Talk #2").findViewById(R.id.tv_time)).getText().toString());

        MainScreen.tap(list, R.id.tv_replay_title, "Book Talk #2", R.id.btn_play_replay);
        // Up to 15 s for three conditions at once: the service is playing, it is more than 500 ms
        // in, and the row's button shows the pause drawable.
        assertTrue(Host.waitFor(() -> player.isPlaying() && player.player.getCurrentPosition() > 500
                && shadowOf(((ImageButton) MainScreen.row(list, R.id.tv_replay_title, "Book Talk #2").findViewById(R.id.btn_play_replay))
                        .getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_white, 15000));
        assertEquals(MediaType.PLAY_PODCAST, player.getPlayingChannel());
        // The service plays the local file's absolute path, not the stream URL the episode was
        // downloaded from.
        assertEquals(ep2.getAbsolutePath(), player.getPlayingUrl());

        MainScreen.tap(list, R.id.tv_replay_title, "Book Talk #2", R.id.btn_delete_podcast);
        // Deleting the episode that is playing only brings up a warning; confirming it leaves the
        // file in place.
        assertEquals(main.getString(R.string.warn_can_not_delete_my_podcast), dialogMessage());
        OnAirScreen.tapDialog(R.id.btn_dialog_positive);
        assertTrue(ep2.exists());

        MainScreen.tap(list, R.id.tv_replay_title, "Book Talk #1", R.id.btn_delete_podcast);
        // For an episode that is not playing, the confirm dialog's message starts with the episode
        // title.
        assertTrue(dialogMessage().startsWith("Book Talk #1"));
        OnAirScreen.tapDialog(R.id.btn_dialog_positive);
        assertTrue(Host.waitFor(() -> MainScreen.row(list, R.id.tv_replay_title, "Book Talk #1") == null, 5000));
        assertFalse(ep1.exists());
        // Removing the other episode does not stop playback or touch the playing file.
        assertTrue(ep2.exists() && player.isPlaying());
    }

    /** What an earlier download left on the phone: the file, and the episode recorded with it. */
    private static File downloaded(Application app, String title, String date, String url) throws Exception {
        PodCastEpisode episode = new PodCastEpisode();
        episode.setProgramId("POD_BOOK");
        episode.setTitle(title);
        episode.setDate(date);
        episode.setFileUrl(url);
        // The file name is the URL's last path segment, e.g. "ep2.mp3" from
        // ".../pod/book/ep2.mp3".
        episode.setDownloadFileName(url.substring(url.lastIndexOf('/') + 1));
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), episode.getDownloadFileName());
        // The full response body of the episode URL becomes the file's contents.
        try (InputStream in = new URL(url).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        // The record is added once the file exists, so the file and the PrefStore entry describe
        // the same download.
        PrefStore.addDownloadedPodCast(app, episode);
        return file;
    }

    private static String dialogMessage() throws Exception {
        // Waits up to 5 s for a dialog to be showing, then reads the text of its tv_dialog_message
        // view.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message)).getText().toString();
    }
}
