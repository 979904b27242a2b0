/*
 * Persists the app's settings and cached server data in two SharedPreferences files: a private
 * file named "TBS" that holds most keys, and the app's default preferences file that holds the
 * network setting and the comment text colour and is the one change listeners attach to. Every
 * public method reaches initPrefs before touching either file, directly or through another getter,
 * so callers need no setup step. Plain values are read with in-code defaults, while JSON values
 * are stored as raw strings and parsed with Gson only on read. Setters that use the cached editors
 * commit synchronously; the others open a fresh editor and apply asynchronously.
 */
package com.zalmevo.tbs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.gson.Gson;
import com.igaworks.ssp.R;
import com.zalmevo.tbs.config.AdInfo;
import com.zalmevo.tbs.config.CdnInfo;
import com.zalmevo.tbs.config.DiloAdInfo;
import com.zalmevo.tbs.config.DiloAdType;
import com.zalmevo.tbs.config.TvAdInfo;
import com.zalmevo.tbs.model.PodCastEpisode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PrefStore {
    /**
     * Cached handles, filled once by initPrefs from whichever Context arrives first and reused
     * afterwards; each editor is shared by every setter that uses it, so each commit writes
     * whatever those setters have put so far.
     */
    private static SharedPreferences defaultPrefs;
    private static SharedPreferences.Editor defaultPrefsEditor;

    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor sharedPrefsEditor;

    public static final String KEY_COMMENT_TEXT_COLOR = "comment_color";
    public static final String IS_TV_PLAY = "isTvPlay";

    /**
     * Sets each static field only while it is null, so repeated calls cost little; each
     * preferences object is set before its editor because the editor is obtained from it.
     */
    private static void initPrefs(Context context) {
        if (sharedPrefs == null) {
            sharedPrefs = context
                    .getSharedPreferences("TBS",
                            Context.MODE_PRIVATE);
        }
        if (sharedPrefsEditor == null) {
            sharedPrefsEditor = sharedPrefs.edit();
        }

        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (defaultPrefsEditor == null) {
            defaultPrefsEditor = defaultPrefs.edit();
        }
    }

    /**
     * Clears every key in both files, including login, consent, auto-start and downloaded-episode
     * data; commit blocks until the write is done, so getters called afterwards return their
     * defaults.
     */
    public static void removeDatas(Context context) {
        initPrefs(context);
        sharedPrefsEditor.clear();
        sharedPrefsEditor.commit();
        defaultPrefsEditor.clear();
        defaultPrefsEditor.commit();
    }

    public static Boolean getAutoLogin(Context context) {
        initPrefs(context);
        return sharedPrefs.getBoolean("autoLogin", false);
    }

    public static void setAutoLogin(Context context, boolean autoLogin) {
        initPrefs(context);
        sharedPrefsEditor.putBoolean("autoLogin", autoLogin);
        sharedPrefsEditor.commit();
    }

    public static String getDeviceId(Context context) {
        initPrefs(context);
        // Unlike the other string getters, this returns null rather than an empty string when no
        // device id was saved, so callers must check for null.
        return sharedPrefs.getString("deviceId", null);
    }

    public static void setDeviceId(Context context, String deviceId) {
        initPrefs(context);
        sharedPrefsEditor.putString("deviceId", deviceId);
        sharedPrefsEditor.commit();
    }

    public static String getUserId(Context context) {
        initPrefs(context);
        // Defaults to an empty string when unset; isLoggedIn relies on this default.
        return sharedPrefs.getString("userId", "");
    }

    public static void setUserId(Context context, String userId) {
        initPrefs(context);
        sharedPrefsEditor.putString("userId", userId);
        sharedPrefsEditor.commit();
    }

    public static String getUserNick(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("userNick", "");
    }

    public static void setUserNick(Context context, String userNick) {
        initPrefs(context);
        sharedPrefsEditor.putString("userNick", userNick);
        sharedPrefsEditor.commit();
    }

    public static String getFMStreamingUrl(Context context) {
        initPrefs(context);
        // While the backup flag is set, a fixed alternate address is returned and any saved fmUrl
        // is ignored until setBackupPlay clears the flag.
        if (isBackupPlay(context)) {
            return "https://stream.example/radio/fm2/playlist.m3u8";
        }
        // Without the backup flag, a saved fmUrl wins and the literal is used only when none was
        // saved.
        return sharedPrefs.getString("fmUrl", "https://stream.example/radio/fm/playlist.m3u8");
    }

    public static void setFMStreamingUrl(Context context, String fmUrl) {
        initPrefs(context);
        sharedPrefsEditor.putString("fmUrl", fmUrl);
        sharedPrefsEditor.commit();
    }

    public static String getFMBroadInfo(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("fmInfo", "");
    }

    public static void setFMBroadInfo(Context context, String fmInfo) {
        initPrefs(context);
        // Stamps today's date under channel_array[0] so isNewBrocasting for that channel returns
        // false until the date changes; EFM uses index 1 and TV uses index 2 in the same way.
        setBroadcastingDateSave(context,
                context.getResources().getStringArray(com.jnhstudio.tbs_AndroidApp.R.array.channel_array)[0]);
        // The date stamp is committed through the shared editor first, then this value is
        // committed separately.
        sharedPrefsEditor.putString("fmInfo", fmInfo);
        sharedPrefsEditor.commit();
    }

    public static String getFMBroadInfoFromOpenApi(Context context) {
        initPrefs(context);
        // Kept under a key separate from fmInfo, and its setter, unlike setFMBroadInfo, stamps no
        // date.
        return sharedPrefs.getString("fmInfo_open", "");
    }

    public static void setFMBroadInfoFromOpenApi(Context context, String fmInfo) {
        initPrefs(context);
        sharedPrefsEditor.putString("fmInfo_open", fmInfo);
        sharedPrefsEditor.commit();
    }

    public static String getBroadcastingDate(Context context, String channel) {
        initPrefs(context);
        // The key is the channel name prefixed with "DATE_", e.g. channel "abc" reads "DATE_abc";
        // an empty string comes back when that channel was never stamped.
        return sharedPrefs.getString("DATE_" + channel, "");
    }

    public static void setBroadcastingDateSave(Context context, String channel) {
        // 채널이 없으면 첫 번째 채널로 저장
        if (channel == null || channel.equals("")) {
            String[] strChannelArr = context.getResources().getStringArray(com.jnhstudio.tbs_AndroidApp.R.array.channel_array);
            channel = strChannelArr[0];
        }
        initPrefs(context);
        // The current date is formatted as an eight-digit year-month-day string in the device's
        // default time zone; isNewBrocasting builds the same format, so the two strings compare
        // directly.
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
        String strCurrentDate = date_format.format(currentTime);

        sharedPrefsEditor.putString("DATE_" + channel, strCurrentDate);
        sharedPrefsEditor.commit();
    }

    // 저장된 날짜가 오늘이 아니면 true
    public static boolean isNewBrocasting(Context context, String channel) {
        // A channel that was never stamped reads "" from getBroadcastingDate, which never equals
        // an eight-digit date, so the first check for a channel returns true; a stamp from an
        // earlier day also gives true.
        initPrefs(context);
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
        String strCurrentDate = date_format.format(currentTime);

        String strTmpPreferenceDate = getBroadcastingDate(context, channel);
        return !strCurrentDate.equals(strTmpPreferenceDate);
    }


    public static Boolean isBackupPlay(Context context) {
        initPrefs(context);
        return sharedPrefs.getBoolean("isBackup", false);
    }

    public static void setBackupPlay(Context context, Boolean isBackup) {
        initPrefs(context);
        // A null argument toggles the stored flag, e.g. false becomes true; a non-null value is
        // stored as given.
        if (isBackup == null) {
            isBackup = !isBackupPlay(context);
        }
        sharedPrefsEditor.putBoolean("isBackup", isBackup);
        sharedPrefsEditor.commit();
    }

    public static String getDefaultChannel(Context context) {
        initPrefs(context);
        // Falls back to the channel_fm string resource when no default channel was saved.
        return sharedPrefs.getString("defaultChannel",
                context.getString(com.jnhstudio.tbs_AndroidApp.R.string.channel_fm));
    }

    public static void setDefaultChannel(Context context, String channel) {
        initPrefs(context);
        sharedPrefsEditor.putString("defaultChannel", channel);
        sharedPrefsEditor.commit();
    }

    public static boolean isTvPlay(Context context) {
        initPrefs(context);
        // Reads true until setTvPlay stores false.
        return sharedPrefs.getBoolean(IS_TV_PLAY, true);
    }

    public static void setTvPlay(Context context, boolean isTvPlay) {
        initPrefs(context);
        sharedPrefsEditor.putBoolean(IS_TV_PLAY, isTvPlay);
        sharedPrefsEditor.commit();
    }

    public static String getTVStreamingUrl(Context context) {
        initPrefs(context);
        // No backup branch here, unlike the FM and EFM getters: the saved tvUrl or the literal
        // default is returned whatever isBackup holds.
        return sharedPrefs.getString("tvUrl", "https://stream.example/tv/tv/playlist.m3u8");
    }

    public static void setTVStreamingUrl(Context context, String tvUrl) {
        initPrefs(context);
        sharedPrefsEditor.putString("tvUrl", tvUrl);
        sharedPrefsEditor.commit();
    }

    public static String getTVBroadInfo(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("tvInfo", "");
    }

    public static void setTVBroadInfo(Context context, String tvInfo) {
        initPrefs(context);
        setBroadcastingDateSave(context,
                context.getResources().getStringArray(com.jnhstudio.tbs_AndroidApp.R.array.channel_array)[2]);
        sharedPrefsEditor.putString("tvInfo", tvInfo);
        sharedPrefsEditor.commit();
    }

    public static String getTVBroadInfoFromOpenApi(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("tvInfo_open", "");
    }

    public static void setTVBroadInfoFromOpenApi(Context context, String tvInfo) {
        initPrefs(context);
        sharedPrefsEditor.putString("tvInfo_open", tvInfo);
        sharedPrefsEditor.commit();
    }

    public static String getExoPlayerUseYn(Context context) {
        initPrefs(context);
        // Kept as a string rather than a boolean and read as "Y" when unset; any other saved value
        // is returned as is.
        return sharedPrefs.getString("exoPlayer", "Y");
    }

    public static void setExoPlayerUseYn(Context context, String useYn) {
        initPrefs(context);
        sharedPrefsEditor.putString("exoPlayer", useYn);
        sharedPrefsEditor.commit();
    }

    public static long getSkipOneDayTime(Context context) {
        initPrefs(context);
        // Returns 0 when never set; the long is stored and returned unchanged, with no time
        // arithmetic here.
        return sharedPrefs.getLong("notice_popup_skip_press_time", 0);
    }

    public static void setSkipOneDayTime(Context context, long skipTime) {
        initPrefs(context);
        sharedPrefsEditor.putLong("notice_popup_skip_press_time", skipTime);
        sharedPrefsEditor.commit();
    }

    public static long getSkipOneDayTimeForMainPopup(Context context) {
        initPrefs(context);
        // Uses a key separate from the notice popup skip time, so setting one leaves the other
        // untouched.
        return sharedPrefs.getLong("main_popup_skip_press_time", 0);
    }

    public static void setSkipOneDayTimeForMainPopup(Context context, long skipTime) {
        initPrefs(context);
        sharedPrefsEditor.putLong("main_popup_skip_press_time", skipTime);
        sharedPrefsEditor.commit();
    }

    public static String getEFMStreamingUrl(Context context) {
        initPrefs(context);
        // Shares the single isBackup flag with the FM getter, so toggling it switches both streams
        // at once.
        if (isBackupPlay(context)) {
            return "http://stream.example/radio/efm2/playlist.m3u8";
        }
        return sharedPrefs.getString("efmUrl", "http://stream.example/radio/efm/playlist.m3u8");
    }

    public static void setEFMStreamingUrl(Context context, String url) {
        initPrefs(context);
        sharedPrefsEditor.putString("efmUrl", url);
        sharedPrefsEditor.commit();
    }

    public static String getEFMBroadInfo(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("efmInfo", "");
    }

    public static void setEFMBroadInfo(Context context, String efmInfo) {
        initPrefs(context);
        setBroadcastingDateSave(context,
                context.getResources().getStringArray(com.jnhstudio.tbs_AndroidApp.R.array.channel_array)[1]);
        sharedPrefsEditor.putString("efmInfo", efmInfo);
        sharedPrefsEditor.commit();
    }

    public static String getChineseProgramStartTime(Context context) {
        initPrefs(context);
        // Start and end times are held as text and come back as "2000" and "2200" when unset;
        // nothing here parses them.
        return sharedPrefs.getString("chStartTime", "2000");
    }

    public static void setChineseProgramStartTime(Context context, String time) {
        initPrefs(context);
        sharedPrefsEditor.putString("chStartTime", time);
        sharedPrefsEditor.commit();
    }

    public static String getChineseProgramEndTime(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("chEndTime", "2200");
    }

    public static void setChineseProgramEndTime(Context context, String time) {
        initPrefs(context);
        sharedPrefsEditor.putString("chEndTime", time);
        sharedPrefsEditor.commit();
    }

    public static String getRecentFirstNews(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("recentFirstNews", "");
    }

    public static void setRecentFirstNews(Context context, String title) {
        initPrefs(context);
        sharedPrefsEditor.putString("recentFirstNews", title);
        sharedPrefsEditor.commit();
    }

    public static String getRecentFirstNewsEng(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("recentFirstNewsEng", "");
    }

    public static void setRecentFirstNewsEng(Context context, String title) {
        initPrefs(context);
        sharedPrefsEditor.putString("recentFirstNewsEng", title);
        sharedPrefsEditor.commit();
    }


    public static String getRecentVersion(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("recentVersion", "");
    }

    public static void setRecentVersion(Context context, String verName) {
        initPrefs(context);
        sharedPrefsEditor.putString("recentVersion", verName);
        sharedPrefsEditor.commit();
    }

    public static long getFinishAlarmRegistTime(Context context) {
        initPrefs(context);
        // Returns 0 when no time was registered.
        return sharedPrefs.getLong("finishTime", 0);
    }

    public static void setFinishAlarmRegistTime(Context context, long time) {
        initPrefs(context);
        sharedPrefsEditor.putLong("finishTime", time);
        sharedPrefsEditor.commit();
    }

    public static boolean isLoggedIn(Context context) {
        // getUserId runs initPrefs and defaults to "", so this is true only after setUserId stores
        // a non-empty id, and removeDatas makes it false again.
        String userId = getUserId(context);
        return (userId != null && !userId.isEmpty());
    }

    public static String getOpStrategy(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("opStrategy", "");
    }

    public static void setOpStrategy(Context context, String strategy) {
        initPrefs(context);
        sharedPrefsEditor.putString("opStrategy", strategy);
        sharedPrefsEditor.commit();
    }

    public static AdInfo getMainPopupAds(Context context) {
        initPrefs(context);
        // An empty or missing value yields a freshly constructed AdInfo instead of null; a
        // non-empty string that Gson cannot read as AdInfo makes fromJson throw, since nothing
        // here catches it.
        String jsonString = sharedPrefs.getString("main_popup_ad_info", "");
        AdInfo infos = new AdInfo();

        if (!jsonString.isEmpty()) {
            infos = new Gson().fromJson(jsonString, AdInfo.class);
        }

        return infos;
    }

    public static void setMainPopupAds(Context context, String value) {
        initPrefs(context);
        // Stores the raw JSON text without parsing it, through a fresh editor with apply, so the
        // disk write is asynchronous and a parse error appears only on the next read.
        sharedPrefs.edit().putString("main_popup_ad_info", value).apply();
    }

    public static AdInfo getBannerAds(Context context) {
        initPrefs(context);
        String jsonString = sharedPrefs.getString("app_banner_ad_info", "");
        AdInfo infos = new AdInfo();

        if (!jsonString.isEmpty()) {
            infos = new Gson().fromJson(jsonString, AdInfo.class);
        }

        return infos;
    }

    public static void setBannerAds(Context context, String value) {
        initPrefs(context);
        sharedPrefs.edit().putString("app_banner_ad_info", value).apply();
    }

    public static boolean getRemoteConfigStaleState(Context context) {
        initPrefs(context);
        // Reads false until setRemoteConfigStaleState stores true.
        return sharedPrefs.getBoolean("remote_config_stale", false);
    }

    public static void setRemoteConfigStaleState(Context context, boolean value) {
        initPrefs(context);
        sharedPrefs.edit().putBoolean("remote_config_stale", value).apply();
    }

    public static TvAdInfo getTvAds(Context context) {
        initPrefs(context);
        // Same empty-string fallback as the popup ads, producing a default TvAdInfo when nothing
        // was saved.
        String jsonString = sharedPrefs.getString("tv_ad_info", "");
        TvAdInfo infos = new TvAdInfo();

        if (!jsonString.isEmpty()) {
            infos = new Gson().fromJson(jsonString, TvAdInfo.class);
        }

        return infos;
    }

    public static void setTvAds(Context context, String value) {
        initPrefs(context);
        sharedPrefs.edit().putString("tv_ad_info", value).apply();
    }

    public static boolean getNetworkConfigValue(Context context) {
        initPrefs(context);

        // The key comes from the config_network_key string resource and lives in the default file,
        // so listeners registered through this class see its changes; it reads true when unset.
        return defaultPrefs.getBoolean(context.getString(com.jnhstudio.tbs_AndroidApp.R.string.config_network_key), true);
    }

    public static void setNetworkConfigValue(Context context, boolean value) {
        initPrefs(context);
        // Written through the cached default editor with commit, so the value is on disk before
        // the method returns.
        defaultPrefsEditor.putBoolean(context.getString(com.jnhstudio.tbs_AndroidApp.R.string.config_network_key), value);
        defaultPrefsEditor.commit();
    }

    public static void setNoticeInfo(Context context, String value) {
        initPrefs(context);
        sharedPrefs.edit().putString("notice_info", value).apply();
    }

    public static AdInfo getNoticeInfo(Context context) {
        initPrefs(context);
        // Notice data is parsed into the same AdInfo type as the ad keys, with the same
        // empty-string fallback.
        String jsonString = sharedPrefs.getString("notice_info", "");
        AdInfo infos = new AdInfo();

        if (!jsonString.isEmpty()) {
            infos = new Gson().fromJson(jsonString, AdInfo.class);
        }

        return infos;
    }

    public static String getDiloAdTvOnAir(Context context) {
        initPrefs(context);
        // Each of the four Dilo strings reads "NONE" when unset.
        return sharedPrefs.getString("dilo_ad_tvonair", "NONE");
    }

    public static void setDiloAdTvOnAir(Context context, String value) {
        initPrefs(context);
        sharedPrefs.edit().putString("dilo_ad_tvonair", value).apply();
    }

    public static String getDiloAdTvReplay(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("dilo_ad_tvreplay", "NONE");
    }

    public static void setDiloAdTvReplay(Context context, String value) {
        initPrefs(context);
        sharedPrefs.edit().putString("dilo_ad_tvreplay", value).apply();
    }

    public static int getCommentTextColor(Context context) {
        initPrefs(context);
        // When the key is unset, the default is the white colour resource resolved through the
        // given context's Resources.
        return defaultPrefs.getInt(KEY_COMMENT_TEXT_COLOR, context.getResources().getColor(R.color.white));
    }

    public static void setCommentTextColor(Context context, int color) {
        initPrefs(context);
        defaultPrefs.edit().putInt(KEY_COMMENT_TEXT_COLOR, color).apply();
    }

    public static String getDiloAdFmOnAir(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("dilo_ad_fmonair", "NONE");
    }

    public static void setDiloAdFmOnAir(Context context, String value) {
        initPrefs(context);
        sharedPrefs.edit().putString("dilo_ad_fmonair", value).apply();
    }

    public static String getDiloAdFmReplay(Context context) {
        initPrefs(context);
        return sharedPrefs.getString("dilo_ad_fmreplay", "NONE");
    }

    public static void setDiloAdFmReplay(Context context, String value) {
        initPrefs(context);
        sharedPrefs.edit().putString("dilo_ad_fmreplay", value).apply();
    }

    public static DiloAdType getDiloAdType(Context context) {
        initPrefs(context);
        // An empty string yields a default DiloAdType; otherwise Gson parses the stored JSON.
        String jsonString = sharedPrefs.getString("dilo_ad_setting", "");

        DiloAdType diloAdType = new DiloAdType();
        if (jsonString.isEmpty() == false) {
            diloAdType = new Gson().fromJson(jsonString, DiloAdType.class);
        }
        return diloAdType;
    }

    public static void setDiloAdSetting(Context context, String value) {
        initPrefs(context);
        sharedPrefs.edit().putString("dilo_ad_setting", value).apply();
    }

    public static void setDiloAdInfo(Context context, String value) {
        initPrefs(context);
        sharedPrefs.edit().putString("dilo_ad_common", value).apply();
    }

    public static DiloAdInfo getDiloAdInfo(Context context) {
        initPrefs(context);
        // Same pattern under the dilo_ad_common key, producing a default DiloAdInfo when nothing
        // was saved.
        String jsonString = sharedPrefs.getString("dilo_ad_common", "");

        DiloAdInfo diloAdInfo = new DiloAdInfo();
        if (jsonString.isEmpty() == false) {
            diloAdInfo = new Gson().fromJson(jsonString, DiloAdInfo.class);
        }
        return diloAdInfo;
    }

    public static CdnInfo getCdnInfo(Context context) {
        initPrefs(context);
        // An empty or missing value yields a default CdnInfo rather than null.
        String jsonString = sharedPrefs.getString("cdn_urls", "");
        CdnInfo cdns = new CdnInfo();

        if (!jsonString.isEmpty()) {
            cdns = new Gson().fromJson(jsonString, CdnInfo.class);
        }

        return cdns;
    }

    public static void setCdnInfo(Context context, String value) {
        initPrefs(context);
        sharedPrefs.edit().putString("cdn_urls", value).apply();
    }

    public static void registerSharedPreferenceChangedListener(Context context,
                                                               SharedPreferences.OnSharedPreferenceChangeListener changeListener) {

        initPrefs(context);
        // Registered on the default preferences file only, so edits to keys in the "TBS" file,
        // such as fmUrl or the ad JSON, never reach the listener; SharedPreferences holds
        // listeners weakly, so the caller must keep its own reference and unregister the same
        // instance.
        defaultPrefs.registerOnSharedPreferenceChangeListener(changeListener);
    }

    public static void unregisterSharedPreferenceChangedListener(Context context,
                                                                 SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
        initPrefs(context);
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    public static void setAutoAppEnable(Context context, boolean value) {
        initPrefs(context);
        sharedPrefs.edit().putBoolean("KEY_AUTO_APP_ENABLE", value).apply();
    }

    public static boolean isAutoAppEnable(Context context) {
        initPrefs(context);
        // Reads false until setAutoAppEnable stores true.
        return sharedPrefs.getBoolean("KEY_AUTO_APP_ENABLE", false);
    }

    public static void setAutoAppRepeat(Context context, List<Integer> values) {
        initPrefs(context);

        // Builds a comma-joined string, e.g. [1, 3, 5] becomes "1,3,5": each value is followed by
        // a comma and the last comma is trimmed; an empty list stores "" because there is nothing
        // to trim.
        StringBuilder builder = new StringBuilder();

        for (Integer value : values) {
            builder.append(value.toString());
            builder.append(",");
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        sharedPrefs.edit().putString("KEY_AUTO_APP_REPEAT", builder.toString()).apply();
    }

    public static List<Integer> getAutoAppRepeat(Context context) {
        initPrefs(context);
        // The default applies only when the key was never written; a saved empty string splits
        // into one empty token whose parse fails and is skipped, so the result is an empty list
        // rather than the default.
        String tmpLists = sharedPrefs.getString("KEY_AUTO_APP_REPEAT", "1,2,3,4,5,6,7");
        String[] listRepeat = tmpLists.split(",");

        List<Integer> listIntegerRepeat = new ArrayList<>();

        for (int i = 0; i < listRepeat.length; i++) {
            try {
                // Tokens that are not integers are dropped silently, e.g. "1,x,3" gives [1, 3].
                listIntegerRepeat.add(Integer.parseInt(listRepeat[i]));
            } catch (Exception ignore) {}
        }

        List<Integer> temp = AppUtils.removeDuplicate(listIntegerRepeat);

        // After AppUtils.removeDuplicate, the comparator a - b orders values ascending, so the
        // saved order is not kept: "5,1,3" comes back as [1, 3, 5].
        Collections.sort(temp, (a, b) -> a - b);

        return temp;
    }

    public static void setAutoStartTime(Context context, int hour, int min) {
        initPrefs(context);
        // Saved as "hour,min", e.g. 7 and 30 become "7,30"; neither value is range-checked here.
        String time = hour + "," + min;
        sharedPrefs.edit().putString("KEY_AUTO_APP_START", time).apply();
    }

    public static Pair<Integer, Integer> getAutoStartTime(Context context) {
        initPrefs(context);

        // The default "0,0" gives the pair (0, 0) when nothing was saved.
        String timestr = sharedPrefs.getString("KEY_AUTO_APP_START", "0,0");
        String[] datas = timestr.split(",");

        Integer hour = 0, min = 0;

        // A string that does not split into exactly two parts, such as "7", or whose parts are not
        // integers, falls through to (0, 0); a parse failure only prints its stack trace.
        if (datas.length == 2) {
            try {
                int parsedHour = Integer.parseInt(datas[0]);
                int parsedMin = Integer.parseInt(datas[1]);
                return new Pair<Integer, Integer>(parsedHour, parsedMin);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return new Pair<Integer, Integer>(hour, min);
    }

    public static void setAutoEndTime(Context context, int hour, int min) {
        initPrefs(context);
        String time = hour + "," + min;
        sharedPrefs.edit().putString("KEY_AUTO_APP_END", time).apply();
    }

    public static Pair<Integer, Integer> getAutoEndTime(Context context) {
        initPrefs(context);

        // Same format and fallback rules as the start time, under its own key.
        String timestr = sharedPrefs.getString("KEY_AUTO_APP_END", "0,0");
        String[] datas = timestr.split(",");

        Integer hour = 0, min = 0;

        if (datas.length == 2) {
            try {
                int parsedHour = Integer.parseInt(datas[0]);
                int parsedMin = Integer.parseInt(datas[1]);
                return new Pair<Integer, Integer>(parsedHour, parsedMin);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return new Pair<Integer, Integer>(hour, min);
    }

    public static boolean isAcceptAllConsent(Context context) {
        initPrefs(context);
        // Reads false until setIsAcceptAllConsent stores true.
        return sharedPrefs.getBoolean("key_all_consent_accepted", false);
    }

    public static void setIsAcceptAllConsent(Context context, boolean acceptAllConsent) {
        initPrefs(context);
        sharedPrefs.edit().putBoolean("key_all_consent_accepted", acceptAllConsent).apply();
    }

    public static List<PodCastEpisode> getDownloadedPodCast(Context context) {
        initPrefs(context);
        // A null default tells a never-saved list apart from a saved one.
        String jsonString = sharedPrefs.getString("key_downloaded_pod_cast", null);

        try {
            // A missing key or any exception during parsing yields a new empty ArrayList.
            if (jsonString != null) {
                return new Gson().fromJson(jsonString, new com.google.gson.reflect.TypeToken<List<PodCastEpisode>>() {}.getType());
            }
        } catch (Exception ignore) {}
        return new ArrayList<>();
    }

    public static void addDownloadedPodCast(Context context, PodCastEpisode episode) {
        List<PodCastEpisode> list;

        // Read-modify-write with no duplicate check: adding the same episode twice stores it
        // twice.
        list = getDownloadedPodCast(context);
        list.add(episode);
        setDownloadedPodCast(context, list);
    }

    public static void setDownloadedPodCast(Context context, List<PodCastEpisode> episodes) {
        initPrefs(context);
        // Serialises the whole list with Gson and replaces the stored string; apply writes to disk
        // asynchronously, but a following getDownloadedPodCast in the same process already reads
        // the new value.
        sharedPrefs.edit().putString("key_downloaded_pod_cast",
                new Gson().toJson(episodes)).apply();
    }
    
}
