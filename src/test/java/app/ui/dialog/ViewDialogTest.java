/*
 * Shows a ViewDialog under Robolectric and checks three things: it is showing, the view given to
 * the constructor is itself the first child of the content frame, and no AppCompat title view
 * exists.
 */
package app.ui.dialog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import com.zalmevo.tbs.host.HostRunner;

@RunWith(HostRunner.class)
public class ViewDialogTest {

    @Test
    public void showsTheGivenViewWithoutTitle() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light);
        TextView view = new TextView(context);

        ViewDialog dialog = new ViewDialog(context, view);
        // Setting a title first gives the final null check meaning: a title that was set must
        // still not appear.
        dialog.setTitle("not shown");
        dialog.show();

        assertTrue(dialog.isShowing());
        assertSame(view, ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
        assertNull(dialog.findViewById(androidx.appcompat.R.id.title));
    }
}
