/*
 * Tests login and logout through the drawer row that switches between login and logout. openLogin
 * taps the login row through OnAirScreen and returns the visible LoginFragment. logIn fills the id
 * and password fields and taps the button. drawerShows reads the texts in the drawer's list. The
 * tests check the user id, nick and auto-login flag in PrefStore, the CUL001P request sent, the
 * toasts for empty, locked and wrong entries, and both buttons of the logout confirm dialog.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.host.Screens;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login (CUL001P) from the drawer's login row, and logout from the same row. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LoginFragmentTest {

    private static LoginFragment openLogin(TBSMainActivity activity) throws Exception {
        OnAirScreen.tapDrawerRow(activity, R.string.menu_login);
        LoginFragment login = OnAirScreen.fragment(activity, LoginFragment.class);
        // Fails at once if the row did not bring the login screen to the front.
        assertTrue(login.isVisible());
        return login;
    }

    private static void logIn(LoginFragment login, String id, String password) {
        ((EditText) login.getView().findViewById(R.id.edittext_id)).setText(id);
        ((EditText) login.getView().findViewById(R.id.edittext_pw)).setText(password);
        login.getView().findViewById(R.id.btn_login).performClick();
    }

    private static boolean drawerShows(TBSMainActivity activity, int titleId) {
        // Screens.texts reads the texts of the menu list, so this finds the title only among the
        // rows it yields.
        return Screens.texts(activity.findViewById(R.id.rcv_menu)).contains(activity.getString(titleId));
    }

    @Test
    public void loginStoresTheUserAndNickAndRefreshesTheDrawer() throws Exception {
        // Null user id and nick start the screen logged out.
        TBSMainActivity activity = OnAirScreen.open(null, null);
        LoginFragment login = openLogin(activity);
        ((CheckBox) login.getView().findViewById(R.id.check_auto_login)).setChecked(true);
        logIn(login, "listener1", "pass1234");

        // The login answer arrives asynchronously, so the test waits for the stored id before
        // checking the nick and the auto-login flag.
        assertTrue(Host.waitFor(() -> PrefStore.getUserId(activity).equals("listener1"), 10000));
        assertEquals("Morning Bird", PrefStore.getUserNick(activity));
        assertTrue(PrefStore.getAutoLogin(activity));
        // settle lets the fragment removal and the drawer refresh run before their results are
        // checked.
        OnAirScreen.settle();
        assertNull(OnAirScreen.fragment(activity, LoginFragment.class));
        assertTrue(drawerShows(activity, R.string.menu_logout));
        // The recorded request must carry exactly this method, reqId and both credentials.
        assertTrue(Host.requested("method=POST&reqId=CUL001P&userId=listener1&userPw=pass1234"));
    }

    @Test
    public void emptyFieldsAreCaughtAndLockedOrWrongLoginsShowTheirMessage() throws Exception {
        TBSMainActivity activity = OnAirScreen.open(null, null);
        LoginFragment login = openLogin(activity);

        logIn(login, "", "pass1234");
        assertEquals(activity.getString(R.string.login_id_hint_message), ShadowToast.getTextOfLatestToast());
        logIn(login, "listener1", "");
        assertEquals(activity.getString(R.string.login_pw_hint_message), ShadowToast.getTextOfLatestToast());
        // An empty id or password is caught before any request. After 500 ms the request list for
        // CUL001P is still empty.
        Host.idle(500);
        assertEquals("[]", Host.requests("reqId=CUL001P"));

        // The locked and the wrong logins each wait for their own message, because each reply
        // arrives asynchronously.
        logIn(login, "locked1", "locked1");
        String locked = activity.getString(R.string.login_count_over_message);
        assertTrue(Host.waitFor(() -> locked.equals(ShadowToast.getTextOfLatestToast()), 10000));
        logIn(login, "listener1", "wrong");
        String wrong = activity.getString(R.string.login_error_message);
        assertTrue(Host.waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A failed login stores no user and leaves the login screen open.
        assertEquals("", PrefStore.getUserId(activity));
        assertTrue(login.isVisible());
    }

    @Test
    public void logoutFromTheDrawerAfterItsConfirm() throws Exception {
        // Starts already logged in, so the drawer row reads logout.
        TBSMainActivity activity = OnAirScreen.open("listener1", "Morning Bird");
        OnAirScreen.tapDrawerRow(activity, R.string.menu_logout);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message);
        assertEquals(activity.getString(R.string.logout_message), message.getText().toString());
        // The negative button dismisses the confirm and keeps the user stored.
        OnAirScreen.tapDialog(R.id.btn_dialog_negative);
        assertEquals("listener1", PrefStore.getUserId(activity));

        OnAirScreen.tapDrawerRow(activity, R.string.menu_logout);
        // The positive button logs out, which clears the id and turns the row back into login.
        OnAirScreen.tapDialog(R.id.btn_dialog_positive);
        OnAirScreen.settle();
        assertEquals("", PrefStore.getUserId(activity));
        assertTrue(drawerShows(activity, R.string.menu_login));
    }
}
