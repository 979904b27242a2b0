/*
 * Turns activity resumes into NLogger events for as long as the service exists. onCreate registers
 * one callback object with the application, and onDestroy unregisters it before the service tears
 * down. Only onActivityResumed does any work, and onBind returns null, so no binder is offered.
 */
package com.zenrerix.nlogger.service;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import nlogger.NLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Auto logging, started by NLogger.configure when the settings enable it: while it runs, every
 * activity that comes to the front sends one event named after the activity's class.
 */
public class LifecycleService extends Service {
	/**
	 * Kept in a field so that register and unregister get the same instance; removing any other
	 * object would leave this one attached and still logging.
	 */
	private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityResumed(Activity activity) {
			Map<String, String> params = new HashMap<String, String>();
			// Title and parameter carry the same name: resuming MainActivity sends event
			// "MainActivity" with {Activity=MainActivity}, and every later return to it sends
			// another.
			params.put("Activity", activity.getClass().getSimpleName());
			NLogger.event(activity.getClass().getSimpleName(), params);
		}

		@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		@Override public void onActivityStarted(Activity activity) {}
		@Override public void onActivityPaused(Activity activity) {}
		@Override public void onActivityStopped(Activity activity) {}
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		@Override public void onActivityDestroyed(Activity activity) {}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		((Application) getApplicationContext()).registerActivityLifecycleCallbacks(callbacks);
	}

	@Override
	public void onDestroy() {
		((Application) getApplicationContext()).unregisterActivityLifecycleCallbacks(callbacks);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
