// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which sends usage data to
// Google and which no registry on this build serves in a version that still has setCurrentScreen.
// It only logs the screens that the app reports.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * screenClassOverride is ignored in this stub; Firebase Analytics records it as the screen
     * class in place of the activity's class name.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.d("FirebaseAnalytics", "screen " + screenName + " in " + activity.getClass().getSimpleName());
    }
}
