/*
 * Types an id and password into TBSLoginActivity and taps login against the Host server. It then
 * checks that the activity finishes within 10 s, that PrefStore holds the user id, and that the
 * server saw a POST with reqId CUL001P carrying both values.
 */
package com.zalmevo.tbs.obsolete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The older login screen (CUL001P). */
@RunWith(HostRunner.class)
public class TBSLoginActivityTest {

    @Test
    public void loginPostsThePasswordInTheBodyAndStoresTheUser() throws Exception {
        Host.server();
        Application app = RuntimeEnvironment.getApplication();
        Host.device(app);
        TBSLoginActivity activity = Robolectric.buildActivity(TBSLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_id)).setText("listener1");
        ((EditText) activity.findViewById(R.id.edittext_pw)).setText("pass1234");
        activity.findViewById(R.id.btn_login).performClick();

        // Finishing is the sign that the login reply was handled, so the stored user is only read
        // after it.
        assertTrue(Host.waitFor(activity::isFinishing, 10000));
        assertEquals("listener1", PrefStore.getUserId(activity));
        assertTrue(Host.requested("method=POST&reqId=CUL001P&userId=listener1&userPw=pass1234"));
    }
}
