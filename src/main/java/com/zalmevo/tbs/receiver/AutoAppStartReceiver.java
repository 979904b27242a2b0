/*
 * Handles the auto-app start alarm. It shows a start notification, opens LauncherActivity, and
 * then re-arms the next start and end alarms through AutoAppScheduler.
 */
package com.zalmevo.tbs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalmevo.tbs.activity.LauncherActivity;
import com.zalmevo.tbs.service.AutoAppScheduler;
import com.zalmevo.tbs.util.NotificationHelper;

public class AutoAppStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AutoAppStartReceiver", "Receive event: " + intent.toString());
		NotificationHelper.getInstance(context).showStartAppNotification();
		Intent appLaunchIntent = new Intent(context, LauncherActivity.class);
		// A receiver's context has no activity task, so startActivity from here needs the new-task
		// flag.
		appLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(appLaunchIntent);
		new AutoAppScheduler(context).scheduleNextEvent();
	}
}
