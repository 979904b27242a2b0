/*
 * Handles the auto-app end alarm. It sends the finish action as a local broadcast, so only
 * receivers in this process hear it, and then asks AutoAppScheduler to arm the next start and end
 * alarms.
 */
package com.zalmevo.tbs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalmevo.tbs.service.AutoAppScheduler;

public class AutoAppEndReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AutoAppEndReceiver", "Receive event: " + intent.toString());
		Intent finishIntent = new Intent("com.zalmevo.tbs.finish.action");
		LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
		new AutoAppScheduler(context).scheduleNextEvent();
	}
}
