/*
 * Test helper that brings up TBSMainActivity the way a user reaches it and drives its side drawer.
 * start prepares the phone through Host and then calls again, which builds and sets up the
 * activity, advances Host by 1000 and the main looper by one second, and waits until one of the
 * two channel tabs is selected. openMenu uses menuRow to open the drawer and find a row by its
 * title string, clicks that row, idles, and returns the child-screen frame.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;

import org.robolectric.Robolectric;

import java.time.Duration;


/** The main screen as the user reaches it, and its drawer rows, for the tests of the screens they open. */
public final class DrawerScreen {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DrawerScreen() {}

    /** The phone with its services, and TBSMainActivity started on it, one second of device time later. */
    public static TBSMainActivity start() throws Exception {
        Host.phone();
        return again();
    }

    /** Another start of TBSMainActivity on the same phone, once it shows its default tab. */
    public static TBSMainActivity again() throws Exception {
        TBSMainActivity activity = Robolectric.buildActivity(TBSMainActivity.class).setup().get();
        Host.idle(1000);
        // Idling the main looper for a second of device time runs the main-thread work that falls
        // due within that second before the tab check starts polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // as a user, the test goes on once the screen has bound the player and shown its default tab
        assertTrue(Host.live(() -> activity.findViewById(R.id.btn_fm_channel).isSelected()
                || activity.findViewById(R.id.btn_tv_channel).isSelected(), 15000));
        return activity;
    }

    /** Opens the drawer and taps the row with this title; returns the child screen's frame. */
    public static View openMenu(TBSMainActivity activity, int title) {
        menuRow(activity, title).performClick();
        // Idles the main looper so that the work the click posted has run before the frame is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.frame_child_screen);
    }

    /** Opens the drawer and finds the row with this title. */
    public static View menuRow(TBSMainActivity activity, int title) {
        activity.findViewById(R.id.btn_left_menu).performClick();
        RecyclerView menu = activity.findViewById(R.id.rcv_menu);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            // A RecyclerView binds only the rows near its visible window, so each position is
            // scrolled to and idled before its holder is read.
            menu.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            // findViewHolderForAdapterPosition gives null for a row that is still unbound, and the
            // null checks below skip such a row.
            RecyclerView.ViewHolder row = menu.findViewHolderForAdapterPosition(i);
            TextView label = row == null ? null : row.itemView.findViewById(R.id.tv_menu_title);
            // contentEquals compares the String with the label's CharSequence, so a label holding
            // non-String text still matches.
            if (label != null && activity.getString(title).contentEquals(label.getText())) {
                return row.itemView;
            }
        }
        // Reached when no bound row carries the title, including when the adapter is empty.
        throw new AssertionError("no drawer row " + activity.getString(title));
    }
}
