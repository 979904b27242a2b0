/*
 * Stores and reads alarm rows in the TbsDatabaseHelper table, converting between JSONObject
 * records keyed by the helper's column names and SQLite rows. Callers construct it with a Context,
 * call openDatabase to get the writable handle kept in database, then insert, select or delete,
 * and finally call closeDatabase. Every other method runs on that one handle. Reads return a
 * JSONArray with one object per row, each holding SEQ plus seven alarm columns as strings.
 */
package com.zalmevo.tbs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalmevo.tbs.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 알람 관련 데이터 베이스 클래스
 */
public class AlarmDao {

    private static final String TAG = "AlarmDao";
    private Context context;
    /**
     * Assigned only by openDatabase, so openDatabase must run before any insert, select, delete or
     * isDbOpen call.
     */
    private SQLiteDatabase database;

    public AlarmDao(Context context) {
        this.context = context;
    }

    public synchronized void closeDatabase(){
        database.close();
    }

    /**
     * 알람 정보 삭제
     * @param updateId 삭제하려는 알람 아이디
     */
    public void deleteAlarmData(int updateId){
        // The id is bound through ? as text. Every row with that ALARM_ID is removed, which may be
        // zero or several rows, since the schema does not make ALARM_ID unique.
        database.delete(TbsDatabaseHelper.TABLE_NAME, TbsDatabaseHelper.ALARM_ID+" = ?",
                new String[]{ String.valueOf( updateId ) });
    }

    /**
     * 전체 알람 정보 삭제
     */
    public void deleteAllAlarmData(){
        database.delete (TbsDatabaseHelper.TABLE_NAME,null,null);
        // Deleting the rows alone would keep AUTOINCREMENT's counter. Removing this table's
        // sqlite_sequence row makes the next insert get SEQ 1 again instead of continuing from the
        // old highest value.
        database.execSQL("delete from sqlite_sequence where name='" + TbsDatabaseHelper.TABLE_NAME + "';");
    }

    /**
     * Copies seven string fields from the object into columns of the same name; ALARM_DAY_OF_WEEK
     * is never written here. Returns the new row's SEQ, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertAlarmData(JSONObject object){
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put (TbsDatabaseHelper.ALARM_ID, object.getString (TbsDatabaseHelper.ALARM_ID));
            contentValues.put (TbsDatabaseHelper.ALARM_BROAD_ID, object.getString (TbsDatabaseHelper.ALARM_BROAD_ID));
            contentValues.put (TbsDatabaseHelper.ALARM_TITLE, object.getString (TbsDatabaseHelper.ALARM_TITLE));
            contentValues.put (TbsDatabaseHelper.ALARM_TIME_HOUR, object.getString (TbsDatabaseHelper.ALARM_TIME_HOUR));
            contentValues.put (TbsDatabaseHelper.ALARM_TIME_MINUTE, object.getString (TbsDatabaseHelper.ALARM_TIME_MINUTE));
            contentValues.put (TbsDatabaseHelper.ALARM_CHANNEL, object.getString (TbsDatabaseHelper.ALARM_CHANNEL));
            contentValues.put (TbsDatabaseHelper.ALARM_DATE, object.getString (TbsDatabaseHelper.ALARM_DATE));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException Occur");
        }
        return database.insert (TbsDatabaseHelper.TABLE_NAME, null, contentValues);
    }

    public boolean isDbOpen(){
        return database.isOpen();
    }

    public synchronized AlarmDao openDatabase(){
        // Each call builds a new helper; getWritableDatabase runs onCreate on first use, or
        // onUpgrade after a version change, before returning. Returning this allows new
        // AlarmDao(context).openDatabase() in one expression.
        database = new TbsDatabaseHelper (context).getWritableDatabase();
        return this;
    }

    public JSONArray selectAlarmData() {

        String sql = "SELECT * FROM " + TbsDatabaseHelper.TABLE_NAME;
        Cursor cursor = database.rawQuery (sql, null);
        // On an empty table isAfterLast is already true after moveToFirst, so the loop is skipped
        // and an empty array is returned.
        cursor.moveToFirst ();

        JSONArray jsonArray = new JSONArray ();
        while (!cursor.isAfterLast ()) {

            Log.d (TAG, "data count : " + cursor.getCount () + " position : " + cursor.getPosition ());

            // getString turns the INTEGER SEQ into text, so a row with SEQ 3 yields "SEQ":"3".
            String key = cursor.getString (cursor.getColumnIndex ("SEQ"));
            String alarmId = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_ID));
            String alarmBroadCastId = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_BROAD_ID));
            String alarmTitle = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_TITLE));
            String alarmHour = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_TIME_HOUR));
            String alarmMinute = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_TIME_MINUTE));
            String alarmChannel = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_CHANNEL));
            String alarmDate = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_DATE));

            try {
                // JSONObject.put with a null value removes the key. Columns that are NULL in the
                // row, such as fields that insertAlarmData left unset, are therefore absent from
                // the object rather than null.
                JSONObject jsonObject = new JSONObject ();
                jsonObject.put ("SEQ", key);
                jsonObject.put (TbsDatabaseHelper.ALARM_ID, alarmId);
                jsonObject.put (TbsDatabaseHelper.ALARM_BROAD_ID, alarmBroadCastId);
                jsonObject.put (TbsDatabaseHelper.ALARM_TITLE, alarmTitle);
                jsonObject.put (TbsDatabaseHelper.ALARM_TIME_HOUR, alarmHour);
                jsonObject.put (TbsDatabaseHelper.ALARM_TIME_MINUTE, alarmMinute);
                jsonObject.put (TbsDatabaseHelper.ALARM_CHANNEL, alarmChannel);
                jsonObject.put (TbsDatabaseHelper.ALARM_DATE, alarmDate);

                jsonArray.put (jsonObject);

                Log.d("selectData", jsonObject.toString());
            } catch (JSONException e) {
                Log.e (TAG, "JSONException Occur");
            }

            cursor.moveToNext ();
        }
        cursor.close ();
        return jsonArray;
    }

    /**
     * Only two columns get a filter value: ALARM_CHANNEL takes a MediaType and uses its toString,
     * and ALARM_ID takes a String. For any other column selectionArg stays empty, so only rows
     * holding the empty string in that column match. A value of the wrong type throws
     * ClassCastException.
     */
    public JSONArray selectAlarmData(String column, Object value) {
        String selectionArg = "";
        if (column.equals (TbsDatabaseHelper.ALARM_CHANNEL))
            selectionArg = ((MediaType) value).toString ();
        else if (column.equals (TbsDatabaseHelper.ALARM_ID))
            selectionArg = (String) (value);

        String sql = "SELECT * FROM " + TbsDatabaseHelper.TABLE_NAME + " where " + column + "=?";
        Cursor cursor = database.rawQuery (sql, new String[]{ String.valueOf (selectionArg) });
        cursor.moveToFirst ();

        JSONArray jsonArray = new JSONArray ();
        // Builds each row exactly as the unfiltered overload does; no match gives an empty array.
        while (!cursor.isAfterLast ()) {

            Log.d (TAG, "data count : " + cursor.getCount () + " position : " + cursor.getPosition ());

            String key = cursor.getString (cursor.getColumnIndex ("SEQ"));
            String alarmId = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_ID));
            String alarmBroadCastId = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_BROAD_ID));
            String alarmTitle = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_TITLE));
            String alarmHour = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_TIME_HOUR));
            String alarmMinute = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_TIME_MINUTE));
            String alarmChannel = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_CHANNEL));
            String alarmDate = cursor.getString (cursor.getColumnIndex (TbsDatabaseHelper.ALARM_DATE));

            try {
                JSONObject jsonObject = new JSONObject ();

                jsonObject.put ("SEQ", key);
                jsonObject.put (TbsDatabaseHelper.ALARM_ID, alarmId);
                jsonObject.put (TbsDatabaseHelper.ALARM_BROAD_ID, alarmBroadCastId);
                jsonObject.put (TbsDatabaseHelper.ALARM_TITLE, alarmTitle);
                jsonObject.put (TbsDatabaseHelper.ALARM_TIME_HOUR, alarmHour);
                jsonObject.put (TbsDatabaseHelper.ALARM_TIME_MINUTE, alarmMinute);
                jsonObject.put (TbsDatabaseHelper.ALARM_CHANNEL, alarmChannel);
                jsonObject.put (TbsDatabaseHelper.ALARM_DATE, alarmDate);

                jsonArray.put (jsonObject);

                Log.d("selectData", jsonObject.toString());

            } catch (JSONException e) {
                Log.e (TAG, "JSONException Occur");
            }

            cursor.moveToNext ();
        }
        cursor.close ();
        return jsonArray;
    }
}
