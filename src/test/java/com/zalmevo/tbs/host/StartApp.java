/*
 * Drives the app through its first-run screens as a single test. start loops on next, which
 * recognises the shown screen by a visible button or by the activity's class, does the user's
 * part, and returns the activity to handle next, or null to stop. follow turns whatever the
 * current activity started, as recorded by Robolectric, into a real controller, pauses or destroys
 * the caller, and routes finished activities' results back through resultTo. controllers holds the
 * controller of every live activity so that follow can drive its lifecycle. screens numbers the
 * screenshot files, and toasts remembers how many toasts have been printed.
 */
package com.zalmevo.tbs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSIntroActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.activity.TBSPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;


/**
 * The start command: runs the app in its host, `mvn -B test -Dtest=StartApp` (the server
 * stand-in starts by itself). The host starts the manifest's launcher activity, then each activity
 * that the app itself starts, delivers activity results and answers the permission dialog, and
 * runs the main looper with device time following real time. On the first-run screens it does the
 * user's taps (all consents, accept, the permission button, closing a notice), and says so. It
 * saves a PNG of each screen under the build dir's screens/ and prints the texts shown; it ends on
 * the main screen. Its name does not end in Test, so `mvn test` leaves it out.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Filled by start for every activity it creates. follow removes destroyed activities and looks
     * up the caller's and the parent's controllers here.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** Who started each activity that was started for a result. */
    private final Map<Activity, Activity> resultTo = new HashMap<>();
    /**
     * Incremented before each use, so the first file is numbered 01.
     */
    private int screens;
    /**
     * The number of toasts already printed, so that toasts() prints each one only once.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        Host.server();
        // The stand-in answers from its data files (stubs/server/data), not from what tests put in.
        Host.reset();
        Host.phone();
        Device.media();
        Device.mediaPlayer();
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("host", "starts the launcher activity " + launch.getComponent().getShortClassName());
        Activity activity = start(launch);
        // The loop ends when next returns null: on the main screen, when an activity starts
        // nothing within its wait, or when a finished activity has no one to return a result to.
        while (activity != null) {
            activity = next(activity);
        }
    }

    /** The user's part on the screen shown, then the host's part: the activity that it starts next. */
    private Activity next(Activity activity) throws Exception {
        // The consent and permission buttons are looked up by id on whatever activity is current,
        // so they are tested before the activity-class cases.
        View consents = activity.findViewById(R.id.btn_accept_consent);
        if (consents != null && consents.isShown()) {
            screen(activity, "consents");
            tap(activity, R.id.cb_all_consent);
            tap(activity, R.id.btn_accept_consent);
            // The same activity is returned so that the next pass looks at it again after the
            // taps, for example to find the permission button now shown.
            return activity;
        }
        View permission = activity.findViewById(R.id.btn_request_permissions);
        if (permission != null && permission.isShown()) {
            screen(activity, "permission request");
            tap(activity, R.id.btn_request_permissions);
            String[] asked = Host.answerPermissions(activity, true);
            say("host", "shows the permission dialog for " + String.join(", ", asked) + "; the user allows");
            // Waits up to 3 s for the button to hide or for an activity to start. If nothing
            // started, this activity is examined again on the next pass.
            Host.live(() -> !permission.isShown() || started(), 3000);
            return started() ? follow(activity) : activity;
        }
        if (activity instanceof TBSPopupActivity) {
            screen(activity, "notice");
            tap(activity, R.id.close_button);
            return follow(activity);
        }
        if (activity instanceof TBSIntroActivity) {
            ((TextView) activity.findViewById(R.id.text_intro_guide)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    say("intro", s.toString());
                }
            });
            screen(activity, "intro");
            // The intro gets up to 30 s to start its next activity, and toasts shown meanwhile are
            // printed on every check.
            Host.live(() -> {
                toasts();
                return started();
            }, 30000);
            return follow(activity);
        }
        if (activity instanceof TBSMainActivity) {
            TextView title = activity.findViewById(R.id.text_program_title);
            // If title is null, this wait runs its full 10 s. The following 3 s wait has a
            // condition that never holds, which gives the screen time to finish loading before the
            // screenshot.
            Host.live(() -> title != null && title.getText().length() > 0, 10000);
            Host.live(() -> false, 3000);
            screen(activity, "main");
            say("host", "the start path ends on the main screen");
            return null;
        }
        // Any other activity gets up to 10 s to start one; if it starts none, the run ends.
        Host.live(this::started, 10000);
        return started() ? follow(activity) : null;
    }

    private boolean started() {
        // peek only looks at the queue; follow is what takes the entry off.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }

    /**
     * The host starts the activity that the caller started (and pauses, or stops and destroys, the
     * caller as the device would); a finished activity's result goes back to the one that asked.
     */
    private Activity follow(Activity caller) throws Exception {
        // Waits until there is something to follow: a start, or the caller finishing.
        Host.live(() -> started() || caller.isFinishing(), 10000);
        // The caller's shadow gives the intent together with its request code. The application's
        // queue entry is then taken as well, so started() stops seeing it.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> controller = controllers.get(caller);
        if (started == null) {
            // Neither started nor finishing after 10 s: null ends the run.
            if (!caller.isFinishing()) return null;
            Activity parent = resultTo.remove(caller);
            int resultCode = shadowOf(caller).getResultCode();
            controller.pause().stop().destroy();
            controllers.remove(caller);
            if (parent == null) return null;
            say("host", "closes " + name(caller) + " and hands result " + resultCode + " back to " + name(parent));
            // The parent receives the caller's own intent, its result code and its result data,
            // and is then resumed as the activity on top.
            shadowOf(parent).receiveResult(caller.getIntent(), resultCode, shadowOf(caller).getResultIntent());
            controllers.get(parent).resume();
            return parent;
        }
        // An intent with no component, such as a link opened in another app, is not started; the
        // caller stays current.
        if (started.intent.getComponent() == null) {
            say("host", name(caller) + " opened " + started.intent.getDataString() + " outside the app");
            return caller;
        }
        say("host", name(caller) + " started " + started.intent.getComponent().getShortClassName()
                + (started.requestCode >= 0 ? " for result " + started.requestCode : "") + ": the host starts it");
        // The caller is paused before the new activity is set up, and only stopped and destroyed
        // afterwards if it is finishing.
        controller.pause();
        Activity activity = start(started.intent);
        if (started.requestCode >= 0) resultTo.put(activity, caller);
        // A caller that stays (under the notice's see-through window) is only paused.
        if (caller.isFinishing()) {
            controller.stop().destroy();
            controllers.remove(caller);
        }
        return activity;
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        // The condition never holds, so the new activity always gets the full 500 ms of looper
        // time for work posted during setup.
        Host.live(() -> false, 500);
        return controller.get();
    }

    private void tap(Activity activity, int id) throws InterruptedException {
        View view = activity.findViewById(id);
        // A TextView, buttons included, is named by its text; any other view is named by the
        // resource entry name of its id.
        String label = view instanceof TextView ? ((TextView) view).getText().toString() : activity.getResources().getResourceEntryName(id);
        say("user", "taps \"" + label + "\"");
        view.performClick();
        Host.live(() -> false, 500);
        toasts();
    }

    private void screen(Activity activity, String what) throws Exception {
        toasts();
        // For example, the third screen "permission request" is saved as 03-permission-request.
        String file = String.format("%02d-%s", ++screens, what.replace(' ', '-'));
        say("screen", name(activity) + " (" + what + "), saved " + Screens.screenshot(activity, file));
        for (String text : Screens.texts(activity.getWindow().getDecorView())) System.out.println("    | " + text);
        // Unlike the screenshot, this prints every showing dialog, whoever owns it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("    a dialog over it: " + dialog.getClass().getSimpleName());
            for (String text : Screens.texts(dialog.getWindow().getDecorView())) System.out.println("    | " + text);
        }
    }

    private void toasts() {
        // ShadowToast gives only the latest text, so when several toasts appeared since the last
        // check, the latest text is printed once for each of them.
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            say("toast", ShadowToast.getTextOfLatestToast());
        }
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    private static void say(String who, String what) {
        System.out.println("[" + who + "] " + what);
    }
}
