// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), whose values come from
// Google's servers. It holds the defaults that the app gives in an XML resource (the
// <defaultsMap><entry><key/><value/></entry></defaultsMap> form of res/xml/remote_config_defaults);
// fetch and activate complete at once with nothing new, so the getters return those defaults.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "defaults not read: " + e);
            return Tasks.forException(e);
        }
        synchronized (values) {
            // Entries are merged into the values already held, so a key set by an earlier call
            // survives, whereas the library's setDefaultsAsync replaces the whole default set.
            values.putAll(defaults);
        }
        return Tasks.forResult(null);
    }

    /** Defaults given as a map, as the library takes them too (a test sets the values this way). */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        synchronized (values) {
            for (Map.Entry<String, Object> entry : defaults.entrySet()) values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /**
     * There is no server to fetch from: completes at once with nothing fetched.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        // minimumFetchIntervalInSeconds is ignored in this stub; in Firebase it throttles
        // fetching, and a fetch within that interval of the last one returns the cached values.
        return Tasks.forResult(null);
    }

    /**
     * Completes with false: no fetched values were made active.
     */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        synchronized (values) {
            String value = values.get(key);
            return value == null ? "" : value;
        }
    }
}
