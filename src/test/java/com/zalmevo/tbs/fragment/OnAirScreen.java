/*
 * Helpers shared by the fragment tests. open starts the main screen with one programme on CH_A and
 * one on CH_B, then lets it settle. fragment and comments return the first fragment of a type from
 * the activity's or a tab's fragment manager. mainBar looks only at the direct children of the
 * activity's content view. settle and tapDialog run the main looper, so callers use them after any
 * click that posts work.
 */
package com.zalmevo.tbs.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


/** The main screen opened as a user would, with an all-day FM and TV programme in the stand-in (comment and login tests). */
final class OnAirScreen {

    static final String FM_PROGRAMME = "FM_MORNING";
    static final String TV_PROGRAMME = "TV_NEWS";

    private OnAirScreen() {}

    /** The main screen with the programme on air all day, logged in as userId (none when null). */
    static TBSMainActivity open(String userId, String userNick) throws Exception {
        // Both channels list days "1234567" with start and end "0000"; a null id or nick becomes
        // an empty string.
        TBSMainActivity main = MainScreen.open("{\"CH_A\":[{\"days\":\"1234567\",\"start\":\"0000\",\"end\":\"0000\",\"programId\":\""
                + FM_PROGRAMME + "\"}],\"CH_B\":[{\"days\":\"1234567\",\"start\":\"0000\",\"end\":\"0000\",\"programId\":\""
                + TV_PROGRAMME + "\"}]}", userId == null ? "" : userId, userNick == null ? "" : userNick);
        settle();
        return main;
    }

    static <T extends Fragment> T fragment(TBSMainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first match in the manager's list order, or null when no fragment of
            // that type is attached.
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    static CommentFragment comments(Fragment tab) {
        // Searches only the tab's child fragments, returning null when it has no CommentFragment.
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof CommentFragment) return (CommentFragment) f;
        }
        return null;
    }

    /** The main screen's own comment bar (the one shown above the keyboard), not a tab's. */
    static View mainBar(TBSMainActivity activity) {
        ViewGroup content = activity.findViewById(R.id.view_activity_content);
        // Only direct children are checked, so a comment bar nested inside a tab's layout is never
        // returned.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getId() == R.id.layout_edittext_area) return content.getChildAt(i);
        }
        return null;
    }

    /** Lets animations run their course in device time. */
    static void settle() throws InterruptedException {
        // Twenty steps of 100 ms run 2 s of looper time in total, which lets posted and delayed UI
        // work finish, before Host.idle(200).
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Host.idle(200);
    }

    /** Taps the given button of the dialog on top. */
    static void tapDialog(int buttonId) {
        // The most recent dialog; this throws if none has been shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        // Runs what the click posted, such as the dialog closing and its callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer with the menu button, taps the row with this title and lets the screens settle. */
    static void tapDrawerRow(TBSMainActivity activity, int titleId) throws InterruptedException {
        // Waits with settle() so the screen the row opens is attached before the caller looks it
        // up.
        DrawerScreen.menuRow(activity, titleId).performClick();
        settle();
    }
}
