/*
 * Static helpers in three groups: status-bar styling for activities, parsing of compact
 * yyyyMMddHHmm date strings, and scheduling of alarm broadcasts to ScheduleReceiver. The three
 * alarm methods each build the same intent (action com.zalmevo.tbs.schedule.action, an alarmId
 * extra, and the alarm id as request code), so registerAlarm, isAlarmRegisted and unregisterAlarm
 * all address one PendingIntent per id. getCombineDate feeds parseDateString. applyFullscreenTheme
 * calls setStatusBarColor and then either darkStatusBar or lightStatusBar. The rest are small
 * JSON, list and layout helpers.
 */
package com.zalmevo.tbs.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.model.BbsComment;
import com.zalmevo.tbs.model.AlarmSchedule;
import com.zalmevo.tbs.network2.SuccessCallback;
import com.zalmevo.tbs.receiver.ScheduleReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppUtils {
    /**
     * Lets content draw under a transparent status bar, then picks the icon style. A true
     * statusBarDark routes to darkStatusBar, which sets the light-status-bar flag so the icons
     * draw dark.
     */
    public static void applyFullscreenTheme(final Activity activity, boolean statusBarDark) {
        // Below API 23 nothing changes, since SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from
        // that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        setStatusBarColor(activity, Color.TRANSPARENT);

        // setSystemUiVisibility replaces every flag, so this must run before the icon helpers,
        // which read the current flags and toggle one bit; in the reverse order the
        // light-status-bar bit would be wiped.
        ListUtils.let(activity.getWindow().getDecorView(), decorView ->
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));

        if (statusBarDark) {
            darkStatusBar(activity);
        } else {
            lightStatusBar(activity);
        }
    }

    public static void darkStatusBar(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        ListUtils.let(activity.getWindow().getDecorView(), decorView -> {
            int flags = decorView.getSystemUiVisibility();
            // If the bit is already set, the method returns and skips a redundant visibility
            // update.
            if ((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) > 0) {
                return;
            }
            flags = flags | (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            decorView.setSystemUiVisibility(flags);
        });
    }

    /**
     * Null-safe equality: two nulls or the same reference match through ==, a null a with a
     * non-null b gives false, and otherwise a.equals(b) decides.
     */
    public static boolean equals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        return a != null && a.equals(b);
    }

    /**
     * The date must be exactly 8 characters. The time is appended and right-padded with '0' to 12
     * characters, so an empty time gives 00:00. Returns null for a date of any other length or an
     * unparsable result; a null dateString throws.
     */
    public static Calendar getCombineDate(String dateString, String timeString) {
        if (dateString.length() != 8) {
            return null;
        }
        StringBuilder sb = new StringBuilder(dateString + timeString);
        while (sb.length() < 12) sb.append("0");
        return parseDateString(sb.toString());
    }

    /**
     * Takes the larger of the platform's status_bar_height dimension (0 when the system has no
     * such resource) and the app's own R.dimen.status_bar_height, so the result never falls below
     * the app value.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int fromAndroid = (resourceId > 0) ? context.getResources().getDimensionPixelSize(resourceId) : 0;
        return Math.max(fromAndroid, context.getResources().getDimensionPixelSize(R.dimen.status_bar_height));
    }

    /**
     * Looks up, without creating, the PendingIntent that registerAlarm makes for this id. Action,
     * component and request code must all match or the lookup misses. A null context gives false.
     */
    public static boolean isAlarmRegisted(Context context, int alarmId) {
        boolean registered = false;
        if (context != null) {
            Intent alarmIntent = new Intent(context, ScheduleReceiver.class);
            alarmIntent.putExtra("alarmId", String.valueOf(alarmId));
            alarmIntent.setAction("com.zalmevo.tbs.schedule.action");

            // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists.
            if (PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
                registered = true;
            }
        }
        return registered;
    }

    /**
     * Clears the light-status-bar bit so status bar icons draw light, and keeps the other system
     * UI flags. Returns early when the bit is already clear.
     */
    public static void lightStatusBar(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        ListUtils.let(activity.getWindow().getDecorView(), decorView -> {
            int flags = decorView.getSystemUiVisibility();
            if ((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) <= 0) {
                return;
            }
            flags = flags & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            decorView.setSystemUiVisibility(flags);
        });
    }

    /**
     * Parses a JSON array of objects that each need userId, regTime, contents and userNick. Bad
     * JSON or a missing key stops the loop and is only logged, so the list holds the comments read
     * before the failure, possibly none.
     */
    public static List<BbsComment> parseBbsVData(String contents) {
        List<BbsComment> comments = new ArrayList<>();
        try {
            JSONArray responseArray = new JSONArray(contents);

            if (responseArray.length() > 0) {
                int length = responseArray.length();
                for (int idx = 0; idx < length; idx++) {
                    JSONObject objData = responseArray.getJSONObject(idx);
                    BbsComment bbsData = new BbsComment();

                    String userId = objData.getString("userId");
                    String regTime = objData.getString("regTime");

                    // The id joins user and time with an underscore; for example, userId abc and
                    // regTime 1200 give abc_1200.
                    bbsData.setNo(String.format("%s_%s", userId, regTime));
                    bbsData.setDate(regTime);
                    bbsData.setContentMessage(objData.getString("contents"));
                    bbsData.setUserId(userId);
                    bbsData.setUser(objData.getString("userNick"));

                    comments.add(bbsData);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return comments;
    }

    /**
     * Strips '-', ' ' and ':' and reads fixed positions as yyyyMMddHHmm, so compact and separated
     * forms both parse. Fewer than 12 characters or a non-digit field returns null. Seconds and
     * milliseconds keep the values from Calendar.getInstance(). A null string throws, because that
     * exception is not caught.
     */
    public static Calendar parseDateString(String dateString) {
        try {
            String filtered = dateString.replaceAll("-", "")
                                        .replaceAll(" ", "")
                                        .replaceAll(":", "");

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Integer.parseInt(filtered.substring(0, 4)));
            // Calendar months are zero-based, so a text month 03 becomes index 2.
            calendar.set(Calendar.MONTH, Integer.parseInt(filtered.substring(4, 6)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(filtered.substring(6, 8)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(filtered.substring(8, 10)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(filtered.substring(10, 12)));
            return calendar;

        } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Schedules a broadcast to ScheduleReceiver at the schedule's start time. Returns true only
     * when a future time was set; any exception is logged and gives false.
     */
    public static boolean registerAlarm(Context context, AlarmSchedule alarmSchedule, int alarmId, boolean useMinusTime) {

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = alarmSchedule.getStartDate();
            long alarmTime = calendar.getTimeInMillis();

            Log.e("ALARM TIME", calendar.getTime().toString());

            Intent alarmIntent = new Intent(context, ScheduleReceiver.class);
            alarmIntent.putExtra("alarmId", String.valueOf(alarmId));
            alarmIntent.setAction("com.zalmevo.tbs.schedule.action");
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, alarmId,
                                                                          alarmIntent,
                                                                          PendingIntent.FLAG_UPDATE_CURRENT |
                                                                          PendingIntent.FLAG_IMMUTABLE);

            // A start time already past moves one week ahead when requested
            if (alarmTime < System.currentTimeMillis()) {
                if (useMinusTime) {
                    // 604800000 ms is 7 × 24 × 3600 × 1000, one week. A start 3 days in the past
                    // lands 4 days ahead; one 8 days in the past still lies 1 day behind and is
                    // not scheduled.
                    alarmTime += 604800000L;
                }
            }

            // A past time is never handed to AlarmManager, so without useMinusTime a past start
            // returns false here.
            if (alarmTime > System.currentTimeMillis()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 this sets a single alarm with no repeat that may fire in idle
                    // mode. Below that it sets a weekly repeating alarm whose delivery time the
                    // system may shift.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingAlarmIntent);
                } else {
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                                                     alarmTime,
                                                     604800000L,
                                                     pendingAlarmIntent);
                }
                return true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Keeps the first occurrence of each element by equals and preserves order. Each step scans
     * the result list, so the cost grows with the square of the size.
     */
    public static <T> List<T> removeDuplicate(List<T> list) {
        List<T> cleanList = new ArrayList<>();
        for (T item : list) {
            if (!cleanList.contains(item)) {
                cleanList.add(item);
            }
        }
        return cleanList;
    }

    /**
     * Pushes the view below the status bar by setting its top margin to getStatusBarHeight. Views
     * whose layout params have no margins, and all views below API 23, are left unchanged.
     */
    public static void setMarginForTopBar(View view, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = getStatusBarHeight(context);
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared for
     * setStatusBarColor to take effect. Before API 21 the window is left untouched.
     */
    public static void setStatusBarColor(final Activity activity, final int color) {
        ListUtils.let(activity.getWindow(), window -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(color);
            }
        });
    }

    /**
     * Rebuilds the PendingIntent that registerAlarm made for this id, cancels it in AlarmManager
     * and cancels the PendingIntent itself, then deletes the stored alarm through alarmDao. The
     * callback runs after these steps; a null context or an exception (which is only logged) skips
     * it.
     */
    public static void unregisterAlarm(Context context, AlarmDao alarmDao, int alarmId, SuccessCallback<Void> callback) {
        if (context != null) {
            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent alarmIntent = new Intent(context, ScheduleReceiver.class);
                alarmIntent.putExtra("alarmId", String.valueOf(alarmId));
                alarmIntent.setAction("com.zalmevo.tbs.schedule.action");
                PendingIntent alarmSentIntent = PendingIntent.getBroadcast(context,
                                                                           alarmId,
                                                                           alarmIntent,
                                                                           PendingIntent.FLAG_UPDATE_CURRENT |
                                                                           PendingIntent.FLAG_IMMUTABLE);

                if (alarmSentIntent != null) {
                    alarmManager.cancel(alarmSentIntent);
                    // Cancelling the PendingIntent itself makes the FLAG_NO_CREATE lookup in
                    // isAlarmRegisted return null afterwards.
                    alarmSentIntent.cancel();

                    alarmDao.deleteAlarmData(alarmId);
                }
                callback.onSuccess(null);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
