/*
 * Builds and posts the app's notifications: an ongoing radio-player notification with play/stop
 * and exit buttons, a scheduled-alarm notification and an app-start notification. One shared
 * instance keeps the first Context passed to getInstance, along with its NotificationManager.
 * Every builder comes from createChannel, which on Oreo and later registers a silent,
 * low-importance channel before returning a builder for it. Buttons and taps send broadcasts or
 * launch activities through PendingIntents.
 */
package com.zalmevo.tbs.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.activity.TBSIntroActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;

public class NotificationHelper {
	private static NotificationHelper instance;
	private Context context;
	private NotificationManager notificationManager;

	public static Notification noti;

	private NotificationHelper() {

	}

	private NotificationHelper(Context context) {
		this.context = context;

		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	/**
	 * On Oreo and later the channel is created only if it is absent, so the name and importance
	 * set at first creation stay in effect. Older versions get a builder with no channel.
	 */
	private NotificationCompat.Builder createChannel(String channelId, String channelName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationManager.getNotificationChannel(channelId) == null) {
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setSound(null, null);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			return new NotificationCompat.Builder(context, channelId);
		} else {
			return new NotificationCompat.Builder(context);
		}
	}

	/**
	 * Lollipop and later use the ico_noti drawable as the small icon; earlier versions use the app
	 * icon.
	 */
	private int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.ico_noti : R.drawable.app_icon;
	}

	/**
	 * Creates the instance on the first call only. Later callers get that same instance with the
	 * first Context, whatever they pass in.
	 */
	public static NotificationHelper getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationHelper(context);
		}

		return instance;
	}

	/**
	 * Returns the notification without posting it. isPlaying picks the stop layout while playing
	 * and the play layout otherwise, and broadInfo fills the title.
	 */
	public Notification getRadioServiceNotification(boolean isPlaying, String broadInfo) {
		NotificationCompat.Builder builder;
		PendingIntent touchMyActivity;
		RemoteViews contentBigView = null;
		builder = createChannel("CHANNEL_RADIO_PLAYER", "라디오 플레이어");

		Intent touchIntent = new Intent();
		touchIntent.setAction("com.zalmevo.tbs.touch.action");
		// These broadcast PendingIntents share request code 0 but carry different actions, so each
		// is kept separately. FLAG_UPDATE_CURRENT refreshes an existing one.
		touchMyActivity = PendingIntent.getBroadcast(context, 0, touchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


		if (isPlaying) {
			Intent stopIntentAction = new Intent("com.zalmevo.tbs.stop.action");
			contentBigView = new RemoteViews(context.getPackageName(), R.layout.view_radio_stop);
			contentBigView.setOnClickPendingIntent(R.id.button_radio_stop, PendingIntent.getBroadcast(context, 0, stopIntentAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} else {
			Log.d("NOTIPLAY", "isPlaying : " + isPlaying);
			Intent playIntentAction = new Intent("com.zalmevo.tbs.play.action");
			contentBigView = new RemoteViews(context.getPackageName(), R.layout.view_radio_play);
			contentBigView.setOnClickPendingIntent(R.id.button_radio_play, PendingIntent.getBroadcast(context, 0, playIntentAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}

		Intent exitIntentAction = new Intent("com.zalmevo.tbs.exit.action");
		// FLAG_CANCEL_CURRENT replaces any earlier exit PendingIntent with a new one instead of
		// updating it.
		contentBigView.setOnClickPendingIntent(R.id.button_radio_exit, PendingIntent.getBroadcast(context, 0, exitIntentAction, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		contentBigView.setTextViewText(R.id.text_noti_title, broadInfo);

		builder.setContentIntent(touchMyActivity);
		builder.setContent(contentBigView);

		builder.setSmallIcon(getNotificationIcon());
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		// Ongoing, so the user cannot swipe it away.
		builder.setOngoing(true);

		return builder.build();
	}

	/**
	 * Posted with ID 100, so a repeat call replaces the earlier alarm notification. Tapping it
	 * clears the task and opens the intro screen with startChannel as an extra, and auto-cancel
	 * then removes it.
	 */
	public void showScheduleAlarmNotification(String broadInfo, String startChannel) {
		NotificationCompat.Builder builder;
		PendingIntent pi;
		builder = createChannel("CHANNEL_SCHEDULE_ALARM", context.getString(R.string.alarm_notification_message));

		Intent appIntent = new Intent();
		appIntent.setClass(context, TBSIntroActivity.class);
		appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		appIntent.putExtra("startChannel", startChannel);
		pi = PendingIntent.getActivity(context, 100, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(broadInfo + "\n" + context.getString(R.string.alarm_notification_message));
		builder.setTicker(broadInfo);
		builder.setAutoCancel(true);
		builder.setSmallIcon(getNotificationIcon());
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setContentIntent(pi);

		notificationManager.notify(100, builder.build());
	}

	/**
	 * If the main screen is running, it is brought to the front; otherwise the intro screen starts
	 * in a new task. ID 101 keeps this notification separate from the alarm one.
	 */
	public void showStartAppNotification() {
		NotificationCompat.Builder builder;
		PendingIntent pi;
		builder = createChannel("CHANNEL_AUTO_START", context.getString(R.string.alarm_notification_message));

		Intent appIntent = new Intent();
		if (TbsApplication.getAppContext().isMainRunning()) {
			appIntent.setClass(context, TBSMainActivity.class);
			appIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		} else {
			appIntent.setClass(context, TBSIntroActivity.class);
			appIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}


		// Request code 101, not the alarm notification's 100: both can target TBSIntroActivity, and a
		// shared PendingIntent would lose the alarm's startChannel extra.
		pi = PendingIntent.getActivity(context, 101, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(context.getString(R.string.alarm_notification_message));
		builder.setAutoCancel(true);
		builder.setSmallIcon(getNotificationIcon());
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setContentIntent(pi);

		notificationManager.notify(101, builder.build());
	}
}
