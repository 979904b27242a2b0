package com.zalmevo.tbs.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.service.FileDownloadService;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.PrefStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import kr.co.cynevo.sdk.DiloService;

/** The main screen opened as a user would, with an all-day FM and TV programme in the stand-in (comment and login tests). */
final class OnAirScreen {

    static final String FM_PROGRAMME = "FM_MORNING";
    static final String TV_PROGRAMME = "TV_NEWS";

    /** The remote config's ad setting with no audio ad before any kind of play. */
    private static final String NO_ADS = "{\"TBS_INTRO\":{\"dilo_ad_run\":\"NONE\"},\"FM_ONAIR\":{\"dilo_ad_run\":\"NONE\"},"
            + "\"TV_ONAIR\":{\"dilo_ad_run\":\"NONE\"},\"FM_REPLAY\":{\"dilo_ad_run\":\"NONE\"},\"TV_REPLAY\":{\"dilo_ad_run\":\"NONE\"},"
            + "\"FM_REPLAY_END\":{\"dilo_ad_run\":\"NONE\"},\"TV_REPLAY_END\":{\"dilo_ad_run\":\"NONE\"}}";

    private OnAirScreen() {}

    /** The main screen with the programme on air, logged in as userId (none when null). */
    static TBSMainActivity open(String userId, String userNick) throws Exception {
        Host.server();
        Host.reset();
        Host.putData("schedule", "{\"CH_A\":[{\"days\":\"1234567\",\"start\":\"0000\",\"end\":\"0000\",\"programId\":\"" + FM_PROGRAMME
                + "\"}],\"CH_B\":[{\"days\":\"1234567\",\"start\":\"0000\",\"end\":\"0000\",\"programId\":\"" + TV_PROGRAMME + "\"}]}");
        Application app = RuntimeEnvironment.getApplication();
        Host.device(app);
        PrefStore.setUserId(app, userId == null ? "" : userId);
        PrefStore.setUserNick(app, userNick == null ? "" : userNick);
        PrefStore.setDiloAdSetting(app, NO_ADS);
        Host.services(app, PlayerService.class, FileDownloadService.class, DiloService.class);
        ActivityController<TBSMainActivity> controller = Robolectric.buildActivity(TBSMainActivity.class).setup();
        Host.waitFor(() -> controller.get().getPlayerService() != null && controller.get().findViewById(R.id.btn_fm_channel).isSelected(), 15000);
        // The tabs fetch the schedule, which is read on the next resume (on a phone the intro fetched it first).
        Host.waitFor(() -> !PrefStore.getFMBroadInfo(app).isEmpty() && !PrefStore.getTVBroadInfo(app).isEmpty(), 15000);
        controller.pause().resume();
        settle();
        return controller.get();
    }

    static <T extends Fragment> T fragment(TBSMainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    static CommentFragment comments(Fragment tab) {
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof CommentFragment) return (CommentFragment) f;
        }
        return null;
    }

    /** The main screen's own comment bar (the one shown above the keyboard), not a tab's. */
    static View mainBar(TBSMainActivity activity) {
        ViewGroup content = activity.findViewById(R.id.view_activity_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getId() == R.id.layout_edittext_area) return content.getChildAt(i);
        }
        return null;
    }

    /** Lets animations run their course in device time. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Host.idle(200);
    }

    /** Taps the given button of the dialog on top. */
    static void tapDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer with the menu button and taps the row with this title. */
    static void tapDrawerRow(TBSMainActivity activity, int titleId) throws InterruptedException {
        activity.findViewById(R.id.btn_left_menu).performClick();
        settle();
        RecyclerView menu = activity.findViewById(R.id.rcv_menu);
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView label = menu.getChildAt(i).findViewById(R.id.tv_menu_title);
            if (label != null && title.contentEquals(label.getText())) {
                menu.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }
}
