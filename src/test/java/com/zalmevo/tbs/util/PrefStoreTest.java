/*
 * Round-trips the remote config JSON through PrefStore. With nothing stored, getCdnInfo and
 * getDiloAdType return objects filled with defaults. After the setters store JSON strings, the
 * getters parse them and fill every key the JSON leaves out with those same defaults.
 */
package com.zalmevo.tbs.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalmevo.tbs.config.CdnInfo;
import com.zalmevo.tbs.config.DiloAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import com.zalmevo.tbs.host.HostRunner;

@RunWith(HostRunner.class)
public class PrefStoreTest {

    @Test
    public void remoteConfigJsonComesBackAsConfigWithDefaultsForMissingKeys() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("", PrefStore.getCdnInfo(app).getFmCAST_0());
        // 3 is the default ad request delay, read before any ad setting has been stored.
        assertEquals(3, PrefStore.getDiloAdType(app).getFmOnair().getAdRequestDelay());

        PrefStore.setCdnInfo(app, "{\"FM_CAST_0\":\"https://stream.example/radio/fm/playlist.m3u8\",\"TV_CAST_0\":\"https://stream.example/tv/tv/playlist.m3u8\"}");
        PrefStore.setDiloAdSetting(app, "{\"FM_ONAIR\":{\"adRequestDelay\":7,\"fillType\":\"SINGLE\"}}");

        CdnInfo cdn = PrefStore.getCdnInfo(app);
        assertEquals("https://stream.example/radio/fm/playlist.m3u8", cdn.getFmCAST_0());
        assertEquals("https://stream.example/tv/tv/playlist.m3u8", cdn.getTvCAST_0());
        // FM_CAST_1 is absent from the stored JSON, so it falls back to an empty string.
        assertEquals("", cdn.getFmCAST_1());

        DiloAdType ads = PrefStore.getDiloAdType(app);
        assertEquals(7, ads.getFmOnair().getAdRequestDelay());
        assertEquals("SINGLE", ads.getFmOnair().getFillType());
        // productType was not in FM_ONAIR's JSON, so it keeps DILO_PLUS while the given fields are
        // replaced; TV_ONAIR is missing entirely and keeps the default delay of 3.
        assertEquals("DILO_PLUS", ads.getFmOnair().getProductType());
        assertEquals(3, ads.getTvOnair().getAdRequestDelay());
    }
}
