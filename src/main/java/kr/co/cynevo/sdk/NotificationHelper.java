/*
 * Builds and keeps one ongoing notification with a custom layout for ad playback, with play/pause
 * and skip buttons that send broadcasts and an optional progress bar. The constructor creates the
 * channel on Android O and later, fills one RemoteViews from a RequestParam and gives it to the
 * builder for every content view. updatePlayPause and updateProgress change that shared
 * RemoteViews and then call show, which rebuilds the notification and posts it under a fixed ID.
 * cancel removes it under the same ID, so all of these act on one notification slot.
 */
package kr.co.cynevo.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jnhstudio.tbs_AndroidApp.R;

import kr.co.cynevo.sdk.model.PlaybackProgress;

public final class NotificationHelper {

    private final NotificationManagerCompat notificationManager;
    private final NotificationCompat.Builder notificationBuilder;
    private final RemoteViews remoteViews;

    public NotificationHelper(Context context, RequestParam request) {
        notificationManager = NotificationManagerCompat.from(context);
        notificationBuilder = new NotificationCompat.Builder(context, "DILO_ANDROID_SDK_CHANNEL");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "DILO_ANDROID_SDK_CHANNEL"
                , "오디오 광고 딜로"
                , NotificationManager.IMPORTANCE_LOW
            );

            // A single zero in the pattern, with vibration enabled, gives the channel a pattern
            // that does not buzz. A channel keeps its settings once it exists, so changes here
            // only reach devices where the channel is new.
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);

            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
            notificationBuilder.setChannelId("DILO_ANDROID_SDK_CHANNEL");
        }

        remoteViews = new RemoteViews(
            context.getPackageName()
            , R.layout.dilo_notification
        );

        String title = request.getNotificationContentTitle$dilo_sdk_release();
        // A title that DiloUtil.isBlankString accepts is treated as missing and replaced with the
        // app name plus a fixed suffix. The text below follows the same rule but falls back to the
        // app name alone.
        if (DiloUtil.isBlankString(title)) title = null;
        if (title == null) title = context.getString(R.string.app_name) + " 후원하는 광고 재생 중";

        String text = request.getNotificationContentText$dilo_sdk_release();
        if (DiloUtil.isBlankString(text)) text = null;
        if (text == null) text = context.getString(R.string.app_name);

        remoteViews.setTextViewText(R.id.noti_title, title);
        remoteViews.setTextViewText(R.id.noti_text, text);
        remoteViews.setProgressBar(R.id.noti_progress, 100, 0, false);

        // Both broadcasts use request code 0 and stay separate only because their Intent actions
        // differ. If the actions were equal, the two buttons would resolve to one PendingIntent.
        PendingIntent pausePlayIntent = PendingIntent.getBroadcast(
            context
            , 0
            , new Intent(DiloUtil.ACTION_DILO_NOTIFICATION_PLAY_PAUSE)
            , DiloSDKUtil.Companion.withImmutableFlag(0)
        );

        remoteViews.setOnClickPendingIntent(R.id.noti_play_pause, pausePlayIntent);

        PendingIntent skipIntent = PendingIntent.getBroadcast(
            context
            , 0
            , new Intent(DiloUtil.ACTION_DILO_SERVICE_SKIP)
            , DiloSDKUtil.Companion.withImmutableFlag(0)
        );
        remoteViews.setOnClickPendingIntent(R.id.noti_skip, skipIntent);

        if (!request.hasFlag$dilo_sdk_release(RequestParam.FLAG_USE_PAUSE_IN_NOTIFICATION)) {
            remoteViews.setViewVisibility(R.id.noti_play_pause, View.GONE);
        }
        if (!request.hasFlag$dilo_sdk_release(RequestParam.FLAG_USE_PROGRESSBAR_IN_NOTIFICATION)) {
            remoteViews.setViewVisibility(R.id.noti_progress_wrapper, View.GONE);
        }

        // One RemoteViews backs every content slot, so a change made through it shows in the
        // collapsed, expanded and heads-up forms alike.
        getNotificationBuilder().setSmallIcon(request.getIconResourceId$dilo_sdk_release())
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), request.getIconResourceId$dilo_sdk_release()))
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .setContent(remoteViews)
            .setCustomHeadsUpContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
            .setCustomContentView(remoteViews)
            .setVibrate(new long[]{0})
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(request.getNotificationContentIntent$dilo_sdk_release())
        ;
    }

    public final NotificationCompat.Builder getNotificationBuilder() { return this.notificationBuilder; }

    public final void show() {
        Notification notification = notificationBuilder.build();
        // This is an assignment, so it replaces every flag that build() set with
        // FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // Calling notify with an ID that is already showing replaces that notification, which is
        // how each update redraws in place.
        notificationManager.notify(
            8374923
            , notification
        );
    }

    public final void cancel() {
        DiloUtil.logDebug("NotificationUtil.cancel()");
        notificationManager.cancel(8374923);
    }

    public final void updatePlayPause(boolean isPlaying) {
        // A true isPlaying selects media_play_button and false selects media_pause_button. The
        // RemoteViews change is only seen once show() posts the notification again.
        remoteViews.setImageViewResource(
            R.id.noti_play_pause
            , isPlaying ?
                ResourceIds.media_play_button : ResourceIds.media_pause_button
        );
        show();
    }

    public final void updateProgress(final PlaybackProgress progress) {
        // The percent played is truncated: seconds 10 and duration 30 give 1000/30 = 33.3, drawn
        // as 33. The arithmetic is in double, so a zero duration does not throw. Instead it yields
        // NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
        remoteViews.setProgressBar(
            R.id.noti_progress
            , 100
            , (int)(progress.seconds * 100 / progress.duration)
            , false
        );
        show();
    }

}
