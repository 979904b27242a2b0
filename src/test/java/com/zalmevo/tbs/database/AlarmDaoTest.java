/*
 * Round-trips alarms through AlarmDao on the test application's database. Two alarms on different
 * channels are inserted, only the FM one comes back for an FM channel filter, and after it is
 * deleted the unfiltered select still returns the TV alarm.
 */
package com.zalmevo.tbs.database;

import static org.junit.Assert.assertEquals;


import com.zalmevo.tbs.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import com.zalmevo.tbs.host.HostRunner;

@RunWith(HostRunner.class)
public class AlarmDaoTest {

    /**
     * Keys are TbsDatabaseHelper's column names and every value is a string, the id included. The
     * broadcast id is "P" plus the id, so each call gives distinct ids, and only the channel tells
     * the two alarms apart.
     */
    private static JSONObject alarm(int id, MediaType channel) throws Exception {
        return new JSONObject()
                .put(TbsDatabaseHelper.ALARM_ID, String.valueOf(id))
                .put(TbsDatabaseHelper.ALARM_BROAD_ID, "P" + id)
                .put(TbsDatabaseHelper.ALARM_TITLE, "Morning show")
                .put(TbsDatabaseHelper.ALARM_TIME_HOUR, "07")
                .put(TbsDatabaseHelper.ALARM_TIME_MINUTE, "30")
                .put(TbsDatabaseHelper.ALARM_CHANNEL, channel.toString())
                .put(TbsDatabaseHelper.ALARM_DATE, "20261215");
    }

    @Test
    public void storesSelectsPerChannelAndDeletesAlarms() throws Exception {
        AlarmDao dao = new AlarmDao(RuntimeEnvironment.getApplication()).openDatabase();
        dao.insertAlarmData(alarm(5000, MediaType.FM_CHANNEL));
        dao.insertAlarmData(alarm(5001, MediaType.TV_CHANNEL));

        JSONArray fm = dao.selectAlarmData(TbsDatabaseHelper.ALARM_CHANNEL, MediaType.FM_CHANNEL);
        assertEquals(1, fm.length());
        assertEquals("5000", fm.getJSONObject(0).getString(TbsDatabaseHelper.ALARM_ID));
        assertEquals("Morning show", fm.getJSONObject(0).getString(TbsDatabaseHelper.ALARM_TITLE));

        // The delete takes the id as an int although it was stored as the string "5000". The
        // unfiltered select then finds exactly one row, the TV alarm 5001.
        dao.deleteAlarmData(5000);
        assertEquals(0, dao.selectAlarmData(TbsDatabaseHelper.ALARM_CHANNEL, MediaType.FM_CHANNEL).length());
        assertEquals(1, dao.selectAlarmData().length());
        dao.closeDatabase();
    }
}
