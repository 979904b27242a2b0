/*
 * Checks that the FM and TV tabs show the song list for the programme on air. The main screen
 * starts with FM_MORNING on CH_A and TV_TALK on CH_B. The test opens the FM tab's playlist and
 * then feeds it a programme that has no songs through updateData. Finally it switches to the TV
 * tab and checks both its list and the CUC002S request it sent. Screens.texts gives a view's texts
 * in order, so each list is compared row by row.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.host.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;

@RunWith(HostRunner.class)
public class PlaylistFragmentTest {

    @Test
    public void showsTheSongsOfTheProgrammeOnAirInTheFmAndTvTabs() throws Exception {
        TBSMainActivity main = MainScreen.open("{\"CH_A\":[{\"days\":\"1234567\",\"start\":\"0000\",\"end\":\"0000\",\"programId\":\"FM_MORNING\"}],"
                + "\"CH_B\":[{\"days\":\"1234567\",\"start\":\"0000\",\"end\":\"0000\",\"programId\":\"TV_TALK\"}]}");

        // Each tab takes the programme on air from its broadcast info (the FM tab shows its title).
        assertTrue(Host.waitFor(() -> "굿모닝 서울".contentEquals(((TextView) main.findViewById(R.id.text_program_title)).getText()), 10000));
        // Opens the FM tab's playlist only after the programme title has loaded.
        main.findViewById(R.id.image_playlist).performClick();
        // Finds the FM tab among the main screen's fragments, then the view of its
        // PlaylistFragment child.
        View fm = playlist(main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FmRadioFragment).findFirst().get());
        assertTrue(Host.waitFor(() -> Screens.texts(fm).contains("Coffee Song - Mocha"), 10000));
        // The first row is a header made of the programme title plus "선곡표", followed by one row
        // per song.
        assertEquals(List.of("굿모닝 서울 선곡표", "Sunrise - The Early Birds", "Coffee Song - Mocha"), Screens.texts(fm));

        // another programme (one with no songs) takes the earlier programme's songs off the list
        ((PlaylistFragment) FragmentManager.findFragment(fm)).updateData("FM_NEWS", "CH_A", "News Factory");
        // One 100 ms step of the looper lets the posted list update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only the new header remains, so the earlier songs were cleared, not kept.
        assertEquals(List.of("News Factory 선곡표"), Screens.texts(fm));

        main.findViewById(R.id.btn_tv_channel).performClick();
        // The static diloAdPgmId is waited on until it holds the TV programme's id, before the TV
        // playlist is opened.
        assertTrue(Host.waitFor(() -> "TV_TALK".equals(TBSMainActivity.diloAdPgmId), 10000));
        main.findViewById(R.id.btn_play_list).performClick();
        View tv = playlist(main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TvFragment).findFirst().get());
        assertTrue(Host.waitFor(() -> Screens.texts(tv).contains("Opening Theme - Late Band"), 10000));
        assertEquals(List.of("Late Talk 선곡표", "Opening Theme - Late Band"), Screens.texts(tv));
        // Host.requests with this query shows that the playlist was requested with the TV
        // programme and channel.
        assertTrue(Host.requests("reqId=CUC002S&programId=TV_TALK&channel=CH_B").contains("CUC002S"));
    }

    private static View playlist(Fragment tab) {
        // get() throws if the tab has no PlaylistFragment, and requireView() throws if its view is
        // not created yet.
        return tab.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof PlaylistFragment).findFirst().get().requireView();
    }
}
