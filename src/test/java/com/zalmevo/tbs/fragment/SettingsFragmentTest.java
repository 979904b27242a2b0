/*
 * Exercises three settings on the screen opened from the drawer: the mobile-data switch, the
 * default channel and the comment text colour. The host server is started and reset before each
 * test. One test checks the stored switch value and the broadcast that carries it to the player
 * service. Another checks that allowing mobile data from the on-air prompt turns the switch back
 * on. The channel test builds a new activity to see the stored default used, and the colour test
 * loads comments for every programme and checks they are redrawn in the picked colour.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.util.PrefStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsFragmentTest {

    @Before
    public void server() throws Exception {
        Host.server();
        Host.reset();
    }

    /**
     * Opens the settings from the drawer and returns the fragment's view, found by its tag;
     * requireView throws if the view has not been created.
     */
    private static View settings(TBSMainActivity activity) {
        DrawerScreen.openMenu(activity, R.string.menu_settings);
        return activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment").requireView();
    }

    @Test
    public void mobileDataSwitchIsStoredAndSentToThePlayer() throws Exception {
        TBSMainActivity activity = DrawerScreen.start();
        SwitchCompat lte = settings(activity).findViewById(R.id.switch_use_lte);
        // The switch starts on, so one tap turns mobile data off.
        assertTrue(lte.isChecked());

        lte.performClick();

        assertFalse(PrefStore.getNetworkConfigValue(activity));
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast is taken to be the one from the switch, so nothing else may broadcast
        // between the tap and this read.
        Intent wifi = sent.get(sent.size() - 1);
        assertEquals("com.zalmevo.tbs.wifi.action", wifi.getAction());
        assertEquals("off", wifi.getStringExtra("lte3g"));
        boolean playerListens = false;
        // A registered receiver whose class name starts with the service's name also covers inner
        // and anonymous receiver classes of PlayerService.
        for (BroadcastReceiver receiver : shadowOf(activity.getApplication()).getReceiversForIntent(wifi)) {
            playerListens |= receiver.getClass().getName().startsWith("com.zalmevo.tbs.service.PlayerService");
        }
        assertTrue(playerListens);
    }

    @Test
    public void switchFollowsMobileDataAllowedOnTheMainScreen() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is made mobile before the activity starts, so playing TV with the
        // switch off raises the data-use dialog.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Host.phone();
        PrefStore.setDiloAdSetting(RuntimeEnvironment.getApplication(), "{\"FM_ONAIR\":{\"dilo_ad_run\":\"NONE\"},\"TV_ONAIR\":{\"dilo_ad_run\":\"NONE\"}}");
        // Same setup as ProgramScheduleFragmentTest.main() without touch mode, so the on-air
        // stations play with no ad first.
        TBSMainActivity activity = DrawerScreen.again();
        SwitchCompat lte = settings(activity).findViewById(R.id.switch_use_lte);
        lte.performClick();
        assertFalse(lte.isChecked());

        // The TV sub-button on the on-air row starts TV, which raises the dialog, and its positive
        // button allows mobile data.
        DrawerScreen.menuRow(activity, R.string.menu_on_air).findViewById(R.id.img_btn_sub_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();

        // Allowing mobile data from the dialog stores the value, and the switch already on screen
        // follows it.
        assertTrue(PrefStore.getNetworkConfigValue(activity));
        assertTrue(lte.isChecked());
    }

    @Test
    public void defaultChannelIsStoredAndUsedByTheNextStart() throws Exception {
        TBSMainActivity activity = DrawerScreen.start();
        // The first start shows FM, so choosing TV in settings is a real change.
        assertFalse(activity.isTvFragment());
        settings(activity).findViewById(R.id.btn_tv_channel).performClick();

        assertEquals(activity.getString(R.string.channel_tv), PrefStore.getDefaultChannel(activity));
        // The activity is finished and built again, so the stored default is read at start.
        activity.finish();
        TBSMainActivity next = DrawerScreen.again();
        assertTrue(next.isTvFragment());
        assertTrue(next.findViewById(R.id.btn_tv_channel).isSelected());
    }

    @Test
    public void chosenCommentColourRedrawsTheComments() throws Exception {
        JSONArray comments = new JSONArray();
        // One comment is built for each programme of the CH_A schedule, so whichever programme is
        // on air has comments, all with the same time.
        JSONArray schedule = new JSONObject(Host.data("schedule")).getJSONArray("CH_A");
        for (int i = 0; i < schedule.length(); i++) {
            comments.put(new JSONObject().put("channel", "CH_A").put("programId", schedule.getJSONObject(i).getString("programId"))
                    .put("userId", "u" + i).put("userNick", "Nick" + i).put("contents", "Hello " + i).put("regTime", "2024-05-06 07:10:00"));
        }
        // The comments must be on the host before the activity starts.
        Host.putData("comments", new JSONObject().put("comments", comments).toString());
        TBSMainActivity activity = DrawerScreen.start();
        FmRadioFragment fm = null;
        // The last FmRadioFragment among the manager's fragments is the one used.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FmRadioFragment) fm = (FmRadioFragment) f;
        }
        // Expanding the control shows the comment list, and the list is waited on until a row with
        // content exists.
        fm.requireView().findViewById(R.id.layout_expand_control).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = fm.requireView().findViewById(R.id.rcv_comment);
        assertTrue(Host.waitFor(() -> list.findViewById(R.id.tv_bbs_content) != null, 10000));

        settings(activity).findViewById(R.id.btn_color_picker).performClick();
        // The colour dialog's custom view holds a grid, and the third cell of its first row is
        // tapped, which matches index 2 of comment_text_color_array.
        ViewGroup grid = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int chosen = activity.getResources().getIntArray(R.array.comment_text_color_array)[2];
        assertEquals(chosen, PrefStore.getCommentTextColor(activity));
        // The row in the list that was already open shows the new colour, so the list was redrawn
        // without being reopened.
        TextView row = list.findViewById(R.id.tv_bbs_content);
        assertEquals(chosen, row.getCurrentTextColor());
    }
}
