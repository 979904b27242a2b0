/*
 * Runs the VOD player screen end to end under HostRunner, always launching it through open() so
 * the host, device and media player are ready first. The first test follows one 16-second item
 * through playback, pause and resume, a touch seek, and the volume bar at both ends. The second
 * test gives a URL whose playback fails and expects a toast and the screen finishing.
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.host.Device;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class TBSVideoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The Host and Device preparation must come before buildActivity, because setup() runs the
     * whole create, start and resume cycle at once and playback then begins with no click. The URL
     * and title reach the screen only through the "vodUrl" and "vodTitle" extras.
     */
    private TBSVideoActivity open(String vodUrl) throws Exception {
        Host.server();
        Host.device(app);
        Device.media();
        Device.mediaPlayer();
        Intent intent = new Intent(app, TBSVideoActivity.class).putExtra("vodUrl", vodUrl).putExtra("vodTitle", "Late Talk - Episode 12");
        return Robolectric.buildActivity(TBSVideoActivity.class, intent).setup().get();
    }

    @Test
    public void playsTheVodWithSeekBarPlayPauseAndVolumeBar() throws Exception {
        TBSVideoActivity activity = open("https://stream.example/vod/tv_talk/12/playlist.m3u8");
        VideoView video = activity.findViewById(R.id.video_vod);
        SeekBar seekBar = activity.findViewById(R.id.seekbar_play_control);
        // Progress above 500 shows that the position is advancing, not only that playback has
        // started. After that, the seek bar's max of 16000 ms must agree with the duration text
        // 00:00:16.
        assertTrue(Host.waitFor(() -> video.isPlaying() && seekBar.getProgress() > 500, 10000));
        assertEquals(16000, seekBar.getMax());
        assertEquals("00:00:16", text(activity, R.id.txt_duration));
        assertEquals("Late Talk - Episode 12", text(activity, R.id.text_player_title));

        // button_play toggles. The position read just after the first click must not move during
        // the 500 ms idle, and the second click resumes play.
        activity.findViewById(R.id.button_play).performClick();
        int paused = video.getCurrentPosition();
        Host.idle(500);
        assertFalse(video.isPlaying());
        assertEquals(paused, video.getCurrentPosition());
        activity.findViewById(R.id.button_play).performClick();
        assertTrue(video.isPlaying());

        // The x value lands at 75% of the track between the paddings, so with a max of 16000 the
        // seek target is 12000 ms. The position text then reads 00:00:12 to 00:00:19, which all
        // begin with "00:00:1".
        Host.touch(seekBar, seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()), 1);
        assertTrue(Host.waitFor(() -> video.getCurrentPosition() >= 12000 && seekBar.getProgress() >= 12000, 2000));
        assertTrue(text(activity, R.id.txt_current_position).startsWith("00:00:1"));

        // The volume bar has no height until the icon click has shown it and it has been laid out,
        // so the touches must wait for a positive height.
        activity.findViewById(R.id.image_volume_control).performClick();
        View volume = activity.findViewById(R.id.seekbar_volume_control);
        assertTrue(Host.waitFor(() -> volume.getHeight() > 0, 2000));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A touch at the bottom edge (y = height) gives zero music volume and a touch at the top
        // edge (y = 0) gives the stream maximum, so the bar rises from bottom to top.
        Host.touch(volume, 1, volume.getHeight());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Host.touch(volume, 1, 0);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aVodThatCannotBePlayedShowsTheErrorAndCloses() throws Exception {
        TBSVideoActivity activity = open("https://stream.example/vod/gone/playlist.m3u8");
        assertTrue(Host.waitFor(activity::isFinishing, 10000));
        assertEquals(app.getString(R.string.broadcast_error_message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Casts without a check: the id must name a TextView in the activity, or a ClassCastException
     * ends the test.
     */
    private static String text(TBSVideoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
