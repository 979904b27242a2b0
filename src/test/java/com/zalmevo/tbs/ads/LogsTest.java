/*
 * Checks that each logger and the stack-log helpers reach their endpoints, by asking the host
 * which requests it recorded. device() prepares the host and a phone; query strings of key=value
 * pairs then match recorded requests field by field. One test removes the INTERNET permission from
 * the package info in place, to show that WiseLogger.startLogging fails while the permission is
 * missing and works once it is back.
 */
package com.zalmevo.tbs.ads;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.util.AppUtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import nlogger.NLogger;
import torrevel.track.TrackException;
import torrevel.track.WiseLogger;

/**
 * The two loggers and the stack logs: each reaches its endpoint on the stand-in, which records it.
 */
@RunWith(HostRunner.class)
public class LogsTest {

    private Application device() throws Exception {
        Host.server();
        Host.reset();
        Host.phone();
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void mainScreenSendsItsNLoggerEventThroughTheDispatcher() throws Exception {
        device();
        Robolectric.buildActivity(TBSMainActivity.class).setup();

        // The match needs the nlog host, path, event name and the Activity field all in one
        // recorded request. Only building the main screen triggers it.
        assertTrue(Host.waitFor(() -> Host.requested("kind=log&host=nlog.example&path=/nlog/tbs-aos&event=TBS-FM-AOS&Activity=TBSMainActivity"), 10000));
    }

    @Test
    public void wiseLoggerSessionFromTheMainScreenSendsItsLogs() throws Exception {
        device();
        TBSMainActivity main = Robolectric.buildActivity(TBSMainActivity.class).setup().get();

        WiseLogger.logging(main, "/main/TBSMainActivity");
        assertTrue(Host.waitFor(() -> Host.requested("kind=log&host=weblog.example&path=/wlo/Logging&sid=app.B001.broadcaster.example"), 10000));
        // requests() returns the recorded matches as text, which must hold both the logged page
        // path and the current PCID.
        String log = Host.requests("kind=log&path=/wlo/Logging");
        assertTrue(log, log.contains("/main/TBSMainActivity") && log.contains("WL_PCID=" + WiseLogger.getPcid()));
    }

    @Test
    public void nLoggerUsedBeforeConfigureSaysSo() {
        // The test calls no device() and does no setup, and NLogger.event must throw
        // IllegalStateException rather than send.
        assertThrows(IllegalStateException.class, () -> NLogger.event("TBS-FM-AOS", null));
    }

    @Test
    public void wiseLoggerStartsOnlyWhenItCanDespiteAnEarlierGetInstance() throws Exception {
        Application app = device();
        String sid = "app.B001.broadcaster.example", endpoint = "https://weblog.example/wlo/Logging";
        WiseLogger.getInstance();
        // The array is the package's own requested-permissions array, so writing null into the
        // INTERNET slot removes that permission as the library sees it, and writing it back
        // restores it.
        String[] permissions = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions;
        int internet = Arrays.asList(permissions).indexOf(Manifest.permission.INTERNET);
        permissions[internet] = null;
        // Both failing calls throw TrackException, so neither the earlier getInstance() nor a
        // first failed attempt leaves logging half started. The third call, after the restore,
        // must start and send.
        assertThrows(TrackException.class, () -> WiseLogger.startLogging(app, sid, endpoint));
        assertThrows(TrackException.class, () -> WiseLogger.startLogging(app, sid, endpoint));

        permissions[internet] = Manifest.permission.INTERNET;
        WiseLogger.startLogging(app, sid, endpoint);
        WiseLogger.logging(app, "/main/TBSMainActivity");
        assertTrue(Host.waitFor(() -> Host.requested("kind=log&host=weblog.example&path=/wlo/Logging&sid=" + sid), 10000));
    }

    @Test
    public void stackLogsAreSentAsCuu003i() throws Exception {
        Application app = device();

        AppUtilsKt.requestStackLog(app, "Stream error", "Streaming");
        // The second call's record carries userId NEW_PLAYER, and its errMsg is URL-encoded, so
        // the space in "Player error" is matched as %20.
        AppUtilsKt.requestStackLogNewPlayer(app, "Player error");
        assertTrue(Host.waitFor(() -> Host.requested("kind=app&reqId=CUU003I&param=Streaming"), 10000));
        assertTrue(Host.waitFor(() -> Host.requested("kind=app&reqId=CUU003I&userId=NEW_PLAYER&errMsg=Player%20error"), 10000));
    }
}
