/*
 * Defines the alarm table's name and the column names shared with AlarmDao, and creates or
 * rebuilds that table in tbs.db at schema version 1.
 */
package com.zalmevo.tbs.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 알람을 위한 데이터 베이스 Helper 생성을 위한 클래스
 */
public class TbsDatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "TBS_SCHEDULE_ALARM";
    public static final String BROADCAST_TABLE_NAME = "TBS_BROADCAST";
    public static final String ALARM_ID = "ALARM_ID";
    public static final String ALARM_BROAD_ID = "ALARM_BROAD_ID";
    public static final String ALARM_TITLE = "ALARM_TITLE";
    public static final String ALARM_TIME_HOUR = "ALARM_HOUR";
    public static final String ALARM_TIME_MINUTE = "ALARM_MINUTE";
    public static final String ALARM_DATE = "ALARM_DATE";
    public static final String ALARM_DAY_OF_WEEK = "ALARM_DAY";
    public static final String ALARM_CHANNEL = "ALARM_CHANNEL";

    public TbsDatabaseHelper(Context context) {
        // onUpgrade runs only when this number is raised above the version already stored on the
        // device.
        super(context, "tbs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(");
        // AUTOINCREMENT keeps SEQ values from being reused after deletes. Its counter lives in
        // sqlite_sequence, which AlarmDao clears when it deletes all rows.
        stringBuilder.append ("SEQ INTEGER PRIMARY KEY AUTOINCREMENT,");
        stringBuilder.append (ALARM_ID + " TEXT,");
        stringBuilder.append (ALARM_BROAD_ID + " TEXT,");
        stringBuilder.append (ALARM_TITLE + " TEXT,");
        // Hour and minute are TEXT, so SQL ordering on them is by string; for example "9" sorts
        // after "10".
        stringBuilder.append (ALARM_TIME_HOUR + " TEXT,");
        stringBuilder.append (ALARM_TIME_MINUTE + " TEXT,");
        stringBuilder.append (ALARM_CHANNEL + " TEXT,");
        stringBuilder.append (ALARM_DATE + " TEXT,");
        stringBuilder.append (ALARM_DAY_OF_WEEK + " TEXT);");

        db.execSQL (stringBuilder.toString ());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with every stored alarm and recreates it empty; no rows carry over.
        db.execSQL ("DROP TABLE " + TABLE_NAME);
        onCreate (db);
    }
}
