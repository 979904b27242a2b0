/*
 * Finds which TV or FM program is on air now and hands it to a listener. Both schedules are read
 * from PrefStore JSON and parsed into lists holding only today's entries by the Seoul date.
 * setCurrentChannel picks the channel and reports at once. startFetchCurrentProgramInfo repeats
 * the report every 30 seconds on a Timer thread until stopTimer is called. While no channel is
 * set, nothing is reported.
 */
package com.zalmevo.tbs.service;

import android.util.Log;

import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.model.BroadcastInfo;
import com.zalmevo.tbs.util.PrefStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class BroadcastInfoFetcher {
	private static final String TAG = BroadcastInfoFetcher.class.getSimpleName();
	private BroadcastInfoListener listener;

	private Timer timer;
	private TimerTask timerTask;

	private ArrayList<BroadcastInfo> tvBroadcasts;
	private ArrayList<BroadcastInfo> fmBroadcasts;

	private MediaType currentChannel = null;

	public BroadcastInfoFetcher() {
		this.loadBroadcasts();
	}

	/**
	 * Reads only the array stored under today's Seoul date, formatted as yyyyMMdd, so a missing
	 * date key gives an empty list. On a JSONException, the entries parsed before it are still
	 * returned. Fields absent from an entry stay unset.
	 */
	private ArrayList<BroadcastInfo> parseBroadcasts(String broadJsonStr) {
		ArrayList<BroadcastInfo> broads = new ArrayList<>();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		String now = sdf.format(new Date());

		try {
			JSONObject jObj = new JSONObject(broadJsonStr);
			JSONArray jDateArr = jObj.getJSONArray(now);
			int size = jDateArr.length();
			for (int i = 0; i < size; i++) {
				JSONObject jBroadInfo = jDateArr.getJSONObject(i);

				BroadcastInfo broadInfo = new BroadcastInfo();

				if (jBroadInfo.has("broadID")) {
					broadInfo.setBroadcastId(jBroadInfo.getString("broadID"));
				}
				if (jBroadInfo.has("broadTitle")) {
					broadInfo.setTitle(jBroadInfo.getString("broadTitle"));
				}
				if (jBroadInfo.has("broadStartTime")) {
					broadInfo.setStartTime(jBroadInfo.getString("broadStartTime"));
				}
				if (jBroadInfo.has("broadEndTime")) {
					broadInfo.setEndTime(jBroadInfo.getString("broadEndTime"));
				}

				if (jBroadInfo.has("broadImageUrl")) {
					broadInfo.setImageUrl(jBroadInfo.getString("broadImageUrl"));
				}

				if (jBroadInfo.has("broadNoticeYn")) {
					broadInfo.setNoticeYn(jBroadInfo.getString("broadNoticeYn"));
				}
				if (jBroadInfo.has("broadNotice")) {
					broadInfo.setNoticeText(jBroadInfo.getString("broadNotice"));
				}
				if (jBroadInfo.has("broadNoticeEng")) {
					broadInfo.setNoticeEfmText(jBroadInfo.getString("broadNoticeEng"));
				}

				if (jBroadInfo.has("bbsUseYn")) {
					broadInfo.setBbsUseYn(jBroadInfo.getString("bbsUseYn"));
				}

				if (jBroadInfo.has("photoUseYn")) {
					broadInfo.setPhotoUseYn(jBroadInfo.getString("photoUseYn"));
				}

				if (jBroadInfo.has("onDt")) {
					broadInfo.setDate(jBroadInfo.getString("onDt"));
				}

				if (jBroadInfo.has("shareText")) {
					broadInfo.setShareText(jBroadInfo.getString("shareText"));
				}

				if (jBroadInfo.has("playListYn")) {
					broadInfo.setPlayListYn(jBroadInfo.getString("playListYn"));
				}

				broads.add(broadInfo);

			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException Occur");

		}
		return broads;
	}

	/**
	 * Rereads both JSON strings from preferences and replaces both lists, so a reload triggered
	 * for one channel also refreshes the other.
	 */
	private void loadBroadcasts() {
		fmBroadcasts = new ArrayList<>();
		tvBroadcasts = new ArrayList<>();

		String fmBroadJsonStr = PrefStore.getFMBroadInfo(TbsApplication.getAppContext());
		String tvBroadJsonStr = PrefStore.getTVBroadInfo(TbsApplication.getAppContext());

		fmBroadcasts = parseBroadcasts(fmBroadJsonStr);
		tvBroadcasts = parseBroadcasts(tvBroadJsonStr);
	}

	/**
	 * Turns the Seoul wall time into an HHmm number and compares it with each entry's start and
	 * end, inclusive at both ends. For example, 14:05 gives 1405, which matches start 1400 and end
	 * 1459. The first match in list order is reported and the scan stops, so the listener gets at
	 * most one call per run.
	 */
	private void notifyCurrentBroadcast() {
		if (currentChannel == null) {
			return;
		}
		Log.i(TAG, currentChannel.toString());

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
		SimpleDateFormat sdf2 = new SimpleDateFormat("HHmm", Locale.getDefault());
		sdf2.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

		String formatDate = sdf2.format(cal.getTime());
		int now = Integer.parseInt(formatDate);

		Log.i(TAG, "requestBroadCast called " + now);
		int start;
		int end;
		switch (currentChannel) {
			case TV_CHANNEL:
				// An empty list, such as one built before the preferences were filled, triggers a
				// reload before the scan.
				if (tvBroadcasts == null || tvBroadcasts.size() == 0) {
					loadBroadcasts();
				}

				for (BroadcastInfo broad : tvBroadcasts) {
					// Start and end must be numeric strings, because parseInt throws on a missing
					// or non-numeric value.
					start = Integer.parseInt(broad.getStartTime());
					end = Integer.parseInt(broad.getEndTime());

					if (now >= start && now <= end) {
						if (listener != null) {
							listener.onBraodcastInfoReceive(broad);
						}
						break;
						//00시 프로그램 끝나는 부분은 따로 처리
					} else if (now >= start && broad.getEndTime().equals("0000")) {
						if (listener != null) {
							listener.onBraodcastInfoReceive(broad);
						}
						break;
					}
				}
				break;
			case FM_CHANNEL:
				if (fmBroadcasts == null || fmBroadcasts.size() == 0) {
					loadBroadcasts();
				}
				for (BroadcastInfo broad : fmBroadcasts) {
					start = Integer.parseInt(broad.getStartTime());
					end = Integer.parseInt(broad.getEndTime());

					if (now >= start && now <= end) {
						if (listener != null) {
							listener.onBraodcastInfoReceive(broad);
						}
						break;
						//00시 프로그램 끝나는 부분은 따로 처리
					} else if (now >= start && broad.getEndTime().equals("0000")) {
						if (listener != null) {
							listener.onBraodcastInfoReceive(broad);
						}
						break;
					}
				}
				break;
			default:
				break;
		}
	}

	public void clearListener() {
		this.listener = null;
	}

	public void setCurrentChannel(MediaType currentChannel) {
		this.currentChannel = currentChannel;

		notifyCurrentBroadcast();
	}

	public void setListener(BroadcastInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * stopTimer runs first, so this instance keeps only one Timer. The task fires immediately and
	 * then every 30000 ms, calling the listener on the Timer's background thread.
	 */
	public void startFetchCurrentProgramInfo() {
		stopTimer();

		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				Log.i("TBSAPP", "timer Receive");
				notifyCurrentBroadcast();
			}
		};

		timer.schedule(timerTask, 0, 1000 * 30); // delay : 바로 실행, period : 30 초 마다 실행

	}

	/**
	 * Nulling both fields lets the next start create fresh ones, since a cancelled Timer cannot be
	 * scheduled again.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
}
