/*
 * Receives push messages and stores in PrefStore whether remote config is stale. The value is true
 * only when the CONFIG_STATE data value is STALE, and false otherwise, including when the key is
 * absent.
 */
package com.zalmevo.tbs.service;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalmevo.tbs.util.PrefStore;

public final class TbsFirebaseMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        boolean isStale = false;
        if (message.getData().containsKey("CONFIG_STATE")){
            isStale = "STALE".equals(message.getData().get("CONFIG_STATE"));
        }
        PrefStore.setRemoteConfigStaleState(getApplicationContext(), isStale);
    }

    @Override
    public void onNewToken(String token) {
        // The token itself is not used; a new token only renews the PUSH_RC topic subscription.
        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC");
    }
}
