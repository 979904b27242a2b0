/*
 * Holds one program alarm: a numeric alarm id, a broadcast id, title, channel, start hour and
 * minute as strings, and a packed date string. The values are filled either through setters or
 * from a JSON row whose keys start with ALARM_. getYear, getMonth and getDayOfMonth cut the date
 * string at fixed positions through parseSegment, and getStartDate combines those three values
 * with the start hour and minute in an Asia/Seoul Calendar. When a slice is not a number, the date
 * getters fall back to the device's current calendar field.
 */
package com.zalmevo.tbs.model;

import android.util.Log;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmSchedule {

    /**
     * Stays -1 until setAlarmId or the JSON constructor assigns a real id.
     */
    private int alarmId = -1;

    private String day;

    private String title;

    private String broadcastId;

    private String channel;

    private String startTimeHour;

    private String startTimeMinute;

    private String endTime;

    private String date;

    /**
     * Callers catch only NumberFormatException, so a null date, or one shorter than the end index,
     * throws from substring and is not caught.
     */
    private int parseSegment(String date, int begin, int end) {
        return Integer.parseInt(date.substring(begin, end));
    }

    public int getAlarmId() {
        return alarmId;
    }

    public String getChannel() {
        return channel;
    }

    public String getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

    public int getDayOfMonth() {
        try {
            // Everything from index 6 to the end is the day, so an eight-character date yields its
            // last two characters.
            return parseSegment(date, 6, date.length());
        } catch (NumberFormatException e) {
            return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        }
    }

    public String getEndTime() {
        return endTime;
    }

    public String getId() {
        return broadcastId;
    }

    public int getMonth() {
        try {
            // Characters 4 and 5 hold a one-based month, and subtracting 1 gives Calendar's
            // zero-based value: "03" becomes 2, which is March.
            return parseSegment(date, 4, 6) - 1;
        } catch (NumberFormatException e) {
            return Calendar.getInstance().get(Calendar.MONTH);
        }
    }

    public Calendar getStartDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));

        try {
            calendar.set(Calendar.YEAR, getYear());
            calendar.set(Calendar.MONTH, getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, getDayOfMonth());
            // Seconds and milliseconds are cleared so the instant falls exactly on the start
            // minute.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Hour and minute are set last, so a missing or non-numeric start time is logged and
            // the returned calendar keeps the parsed date with the current hour and minute.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(getStartTimeHour()));
            calendar.set(Calendar.MINUTE, Integer.valueOf(getStartTimeMinute()));
        } catch (NumberFormatException e) {
            Log.e("ScheduleVO", e.getMessage());
        }

        return calendar;
    }

    public String getStartTimeHour() {
        return startTimeHour;
    }

    public String getStartTimeMinute() {
        return startTimeMinute;
    }

    public String getTitle() {
        return title;
    }

    public int getYear() {
        try {
            return parseSegment(date, 0, 4);
        } catch (NumberFormatException e) {
            return Calendar.getInstance().get(Calendar.YEAR);
        }
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setStartTimeHour(String startTimeHour) {
        this.startTimeHour = startTimeHour;
    }

    public void setStartTimeMinute(String startTimeMinute) {
        this.startTimeMinute = startTimeMinute;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AlarmSchedule() {

    }

    public AlarmSchedule(JSONObject json) {
        this.title = json.optString("ALARM_TITLE");
        this.broadcastId = json.optString("ALARM_BROAD_ID");
        this.startTimeHour = json.optString("ALARM_HOUR");
        this.startTimeMinute = json.optString("ALARM_MINUTE");
        this.channel = json.optString("ALARM_CHANNEL");
        this.date = json.optString("ALARM_DATE");
        // optString yields an empty string for a missing key, and parseInt then throws
        // NumberFormatException, so ALARM_ID must be present and numeric. day and endTime are not
        // read here and stay null.
        this.alarmId = Integer.parseInt(json.optString("ALARM_ID"));
    }

}
