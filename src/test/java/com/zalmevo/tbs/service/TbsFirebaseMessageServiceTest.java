/*
 * Drives TbsFirebaseMessageService directly, with no delivery from Firebase: the test builds
 * RemoteMessages by hand and calls onMessageReceived and onNewToken itself. Each step is checked
 * only through shared storage. The stale flag is read back through PrefStore. The token refresh is
 * checked through Firebase's own SharedPreferences, where the topic change lands asynchronously.
 */
package com.zalmevo.tbs.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Push: the config-state message and the token refresh, as Firebase hands them to the service. Its
 * own sandbox (instrumentedPackages) gives it a process of its own: Firebase keeps its instances in
 * statics, which an earlier test's app would otherwise leave behind.
 */
@RunWith(HostRunner.class)
@Config(instrumentedPackages = "com.google.firebase.messaging")
public class TbsFirebaseMessageServiceTest {

    @Test
    public void staleConfigMessageSetsTheFlagAndANewTokenSubscribesAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate, so its calls are made on an instance in the state
        // Android would deliver messages to.
        TbsFirebaseMessageService service = Robolectric.buildService(TbsFirebaseMessageService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").addData("CONFIG_STATE", "STALE").build());
        assertTrue(PrefStore.getRemoteConfigStaleState(app));
        // A message without CONFIG_STATE clears the flag the previous message set, so the flag
        // follows every message, not only STALE ones.
        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").addData("notice", "hello").build());
        assertFalse(PrefStore.getRemoteConfigStaleState(app));

        // Firebase keeps the topic operations it has yet to send to its servers in this queue.
        SharedPreferences firebase = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // The queue may already hold entries from the app's start, so the check below compares
        // against this snapshot plus one appended entry.
        String before = firebase.getString("topic_operation_queue", "");
        service.onNewToken("new-token");
        // The entry is written off the calling thread, hence the poll; exact equality means
        // exactly one "S!PUSH_RC," entry was appended after the earlier contents.
        assertTrue(Host.waitFor(() -> firebase.getString("topic_operation_queue", "").equals(before + "S!PUSH_RC,"), 5000));
    }
}
