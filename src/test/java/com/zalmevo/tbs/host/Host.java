package com.zalmevo.tbs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.zalmevo.tbs.service.FileDownloadService;
import com.zalmevo.tbs.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.co.cynevo.sdk.DiloService;

/**
 * The host's part of a run under Robolectric, shared by the tests and the start command: it starts
 * the server stand-in (stubs/server) that the app's host names point at (the build gives the JVM a
 * hosts file and a truststore for its certificate), and talks to its control endpoints; it plays
 * the device's service manager, and lets the main looper run while the app's own threads work.
 */
public final class Host {

    private static final String ADDR = System.getProperty("stub.addr", "127.0.0.1");
    private static final String BUILD_DIR = System.getProperty("build.dir", "target");

    private Host() {}

    /** Starts the server stand-in once per JVM (or reuses one already listening on this address). */
    public static synchronized void server() throws Exception {
        if (listening()) return;
        Process process = new ProcessBuilder("python3", "stubs/server/server.py",
                "--data", "stubs/server/data", "--certs", BUILD_DIR + "/stub-certs",
                "--state", BUILD_DIR + "/stub-state", "--addr", ADDR)
                .redirectError(new File(BUILD_DIR, "stub-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.contains("READY")) { }
        // A null line means stdout closed before READY was printed.
        if (line == null) throw new IllegalStateException("server stand-in did not start: see " + BUILD_DIR + "/stub-server.log");
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ADDR, 80), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The phone that the app is installed on: its state (device) and the app's services (services). */
    public static Map<Class<?>, Service> phone() {
        Application app = RuntimeEnvironment.getApplication();
        // device() runs first, so the package signature and ANDROID_ID are in place before the
        // services' onCreate runs.
        device(app);
        // The services are created in this order and returned keyed by class.
        return services(app, PlayerService.class, FileDownloadService.class, DiloService.class);
    }

    /** What every phone has: the installed app signed, and an ANDROID_ID. */
    public static void device(Application app) {
        // Edits Robolectric's mutable package info for the app in place, so later package lookups
        // report this signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("3082017a30820123a003020102")};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d4c60");
    }

    /**
     * The phone's display (with @GraphicsMode(NATIVE)): the windows are drawn each frame as on a
     * device, so what moves while it is drawn, such as a drawer sliding open, moves on.
     */
    public static void display() {
        System.setProperty("robolectric.useRealDrawTraversals", "true");
    }

    /**
     * The device's service manager: creates the given services of the app and hands their binders
     * to bindService, as the system would on a bind.
     */
    @SafeVarargs
    public static Map<Class<?>, Service> services(Application app, Class<? extends Service>... classes) {
        Map<Class<?>, Service> services = new LinkedHashMap<>();
        for (Class<? extends Service> type : classes) {
            // Only onCreate runs here; onStartCommand comes later, from deliverStarts.
            Service service = Robolectric.buildService(type).create().get();
            Intent intent = new Intent(app, type);
            // Any bindService call with an intent equal to this one gets this component and this
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
            services.put(type, service);
        }
        return services;
    }

    /** Hands the startService intents sent so far to the created services' onStartCommand. */
    public static void deliverStarts(Application app, Map<Class<?>, Service> services) {
        Intent intent;
        // Start ids count from 1 across all delivered intents, not per service.
        int startId = 1;
        // Drains every queued start. Intents with no component, or for a service not in the map,
        // are consumed and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            for (Map.Entry<Class<?>, Service> entry : services.entrySet()) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(entry.getKey().getName())) {
                    entry.getValue().onStartCommand(intent, 0, startId++);
                }
            }
        }
    }

    /**
     * Runs the main looper, as the device would, until the condition holds (the app's network and
     * player threads run in real time meanwhile); false when it does not within the timeout.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Runs everything due on the main looper before checking, so results that other
            // threads posted are handled first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // Checked after the condition, so the condition is evaluated at least once even with a
            // zero timeout.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * Like waitFor, but device time follows real time, as on a device: the main looper's clock is
     * advanced by the time that passed, so the app's delayed posts run when they are due.
     */
    public static boolean live(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + timeoutMillis;
        while (true) {
            long now = System.currentTimeMillis();
            // Advances the main looper's clock by the real time since the last pass; the first
            // pass idles for 0 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (now > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * The system's permission dialog over the activity: the user allows (or denies) what it asked
     * for last, and the system hands the answer back to it. Returns the permissions asked for.
     */
    public static String[] answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no request pending, no answer is sent and an empty array is returned.
        if (request == null) return new String[0];
        ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
        // Removes the permission dialog from both of Robolectric's started-activity queues, so a
        // test's later checks of started activities do not see it.
        if (dialog != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).getNextStartedActivity();
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Granting through the application's shadow makes later permission checks agree with
            // the answer.
            if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The answer is delivered straight to the activity, synchronously on the calling thread.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestedPermissions;
    }

    /** The user's finger put down on the view at (x, y), in the view's own pixels, and lifted there. */
    public static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events use the same time as down time and event time, so they form a tap with
            // no duration and no meta state.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Runs the main looper for this long in real time. */
    public static void idle(long millis) throws InterruptedException {
        // The condition never holds, so this always runs for the full time.
        waitFor(() -> false, millis);
    }

    /** Clears what the stand-in recorded and the data put into it. */
    public static void reset() throws Exception {
        control("POST", "reset", null);
    }

    /** The recorded requests that match the query (e.g. "kind=app&reqId=CUD001S"), as JSON. */
    public static String requests(String query) throws Exception {
        // A null query asks for every recorded request.
        return control("GET", "requests" + (query == null ? "" : "?" + query), null);
    }

    /** Whether the stand-in has recorded a request that matches the query (as in requests). */
    public static boolean requested(String query) {
        try {
            return !requests(query).equals("[]");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces one of the stand-in's data files (stubs/server/data/NAME.json) for this run. */
    public static void putData(String name, String json) throws Exception {
        control("PUT", "data/" + name, json);
    }

    public static String data(String name) throws Exception {
        return control("GET", "data/" + name, null);
    }

    private static String control(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://stub.local/__stub/" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            // Only calls that have a body send one, always as UTF-8 JSON.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any 4xx or 5xx answer is raised as an IllegalStateException that names the method and
        // path.
        if (connection.getResponseCode() >= 400) {
            throw new IllegalStateException(method + " " + path + ": HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
