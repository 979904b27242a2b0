/*
 * Checks the replay (AOD) screen and the podcast screen opened from MainScreen. The replay test
 * opens the screen from the main icon, finds the replay RecyclerView inside the child
 * ProgramReplayListFragment, and plays the Monday row through the activity's PlayerService. It
 * then follows the seek bar and the row's play/pause icon through a touch seek and a pause. The
 * podcast test opens the screen with createInstance(1) and checks that the programme spinner lists
 * each programme exactly once.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.service.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class AodPodcastFragmentTest {

    /**
     * The title of the row that both the playback steps and icon() look up.
     */
    private static final String MONDAY = "굿모닝 서울 - Monday";

    @Test
    public void playsTheFirstProgrammesReplayWithTheSeekBarAndPausesOnTheSecondTap() throws Exception {
        TBSMainActivity main = MainScreen.open();
        PlayerService player = main.getPlayerService();
        // The spinner appearing marks the AOD screen as built. Until then the fragment lookup by
        // tag below could return null.
        main.findViewById(R.id.image_aod).performClick();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.spinner_program) != null, 5000));
        Fragment aod = main.getSupportFragmentManager().findFragmentByTag("AodPodcastFragment");
        RecyclerView list = aod.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProgramReplayListFragment).findFirst().get().requireView().findViewById(R.id.rcv_replay_list);
        // The Friday row appearing shows that the list has loaded. The spinner must then hold its
        // first programme, and the Monday row's time text is month.day followed by the weekday in
        // parentheses.
        assertTrue(Host.waitFor(() -> MainScreen.row(list, R.id.tv_replay_title, "굿모닝 서울 - Friday") != null, 10000));
        assertEquals("굿모닝 서울", ((Spinner) main.findViewById(R.id.spinner_program)).getSelectedItem().toString());
        assertEquals("05.06(Mon)", ((TextView) MainScreen.row(list, R.id.tv_replay_title, MONDAY).findViewById(R.id.tv_time)).getText().toString());

        // Tapping the title starts the replay. The wait needs playback, a seek bar max above
        // 29000, progress past 1000, and the row's icon switched to the pause drawable.
        MainScreen.tap(list, R.id.tv_replay_title, MONDAY, R.id.tv_replay_title);
        SeekBar seekBar = main.findViewById(R.id.sbProgress);
        assertTrue(Host.waitFor(() -> player.isPlaying() && seekBar.getMax() > 29000 && seekBar.getProgress() > 1000
                && icon(list) == R.drawable.ic_pause_white, 20000));
        assertEquals(MediaType.PLAY_AOD, player.getPlayingChannel());
        assertEquals("https://stream.example/aod/fm_morning/20240506/playlist.m3u8", player.getPlayingUrl());
        // The media length is taken as 30000 ms, within 500.
        assertEquals(30000, seekBar.getMax(), 500);
        int position = seekBar.getProgress();
        // Progress rising by more than 500 ms after the sample shows that the seek bar keeps
        // tracking playback.
        assertTrue(Host.waitFor(() -> seekBar.getProgress() > position + 500, 5000));
        // 75% of the padded track on a max near 30000 targets about 22500 ms, so both the player
        // position and the bar must reach 22000.
        Host.touch(seekBar, seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()), 1);
        assertTrue(Host.waitFor(() -> player.player.getCurrentPosition() >= 22000 && seekBar.getProgress() >= 22000, 5000));

        // A tap on the play button of the row that is already playing pauses it, and the icon
        // returns to the play arrow.
        MainScreen.tap(list, R.id.tv_replay_title, MONDAY, R.id.btn_play_replay);
        assertTrue(Host.waitFor(() -> !player.isPlaying() && icon(list) == R.drawable.ic_play_arrow, 5000));
    }

    @Test
    public void thePodcastScreenListsEachProgrammeOnce() throws Exception {
        TBSMainActivity main = MainScreen.open();
        main.showChildScreen(AodPodcastFragment.createInstance(1));
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.spinner_program) != null, 5000));
        Spinner programs = main.findViewById(R.id.spinner_program);
        assertTrue(Host.waitFor(() -> programs.getAdapter().getCount() >= 2, 10000));
        // A further second of running after the count reaches 2 must add nothing, which catches
        // programmes added again by a later response.
        Host.idle(1000);
        assertEquals(2, programs.getAdapter().getCount());
        assertEquals("Book Talk", programs.getSelectedItem().toString());
    }

    /**
     * Gives the resource id the row's button drawable was created from, or 0 while the Monday row
     * is not attached. The waits treat 0 as not yet.
     */
    private static int icon(RecyclerView list) {
        View row = MainScreen.row(list, R.id.tv_replay_title, MONDAY);
        return row == null ? 0 : shadowOf(((ImageButton) row.findViewById(R.id.btn_play_replay)).getDrawable()).getCreatedFromResId();
    }
}
