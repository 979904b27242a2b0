/*
 * Tracks whether the observed lifecycle is between ON_STOP and the next ON_START. On each of those
 * events it flips the flag and then sends an app-local broadcast whose action is one of the two
 * constants, so receivers registered with LocalBroadcastManager can react. setAppBackgrounded
 * changes the flag without sending any broadcast.
 */
package com.zalmevo.tbs.common;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalmevo.tbs.TbsApplication;

/**
 * Foreground, Background 상태를 관찰하는 Observer 클래스
 * LifecycleObserver를 상속받아 실행됨
 */
public final class AppLifecycleObserver implements LifecycleObserver {
    /**
     * Starts false, so before the first ON_STOP the app reads as being in the foreground.
     */
    private boolean appBackgrounded;
    public static final String APP_BECAME_FOREGROUND = "app_became_foreground";
    public static final String APP_BECAME_BACKGROUND = "app_became_background";

    public final boolean isAppBackgrounded() {
        return this.appBackgrounded;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void onBackground() {
        this.appBackgrounded = true;
        // The flag is set before the broadcast is sent, so a receiver that queries
        // isAppBackgrounded already sees true.
        LocalBroadcastManager
                .getInstance(TbsApplication.getAppContext())
                .sendBroadcast(new Intent(APP_BECAME_BACKGROUND));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public final void onForeground() {
        this.appBackgrounded = false;
        LocalBroadcastManager
                .getInstance(TbsApplication.getAppContext())
                .sendBroadcast(new Intent(APP_BECAME_FOREGROUND));
    }

    public final void setAppBackgrounded(boolean appBackgrounded) {
        this.appBackgrounded = appBackgrounded;
    }
}
