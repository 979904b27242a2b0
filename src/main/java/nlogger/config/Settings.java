/*
 * Every getter reads the config or the preferences again on each call, so cookies reflect the
 * latest stored user id and inflow values. The constructor fixes the service id for the object's
 * lifetime, so a different apiKey needs a new Settings. It also makes sure a device id is stored
 * before any cookie is built.
 */
package nlogger.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrerix.nlogger.service.NLoggerConfig;

import nlogger.net.Logger;
import nlogger.util.Ids;
import nlogger.util.Json;
import nlogger.util.QueryStrings;
import nlogger.util.Strings;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * NLogger's settings: nlogger.json (through NLoggerConfig) and, kept in the "nlogger" preferences,
 * the device id (a UUID made on first use), the user id and the ad inflow values. The cookies sent
 * with each event are the device id and user id under the nth_pcid and nth_uid names, plus the
 * inflow values.
 */
public class Settings {
  private final NLoggerConfig config;
  private final SharedPreferences prefs;
  private final String serviceId;

  public Settings(Context context, String apiKey) {
    config = new NLoggerConfig(context, null);
    prefs = context.getSharedPreferences("nlogger", Context.MODE_PRIVATE);
    // An apiKey given to configure() names the service in place of nth_service_id.
    serviceId = apiKey != null ? apiKey : config.getServiceId();
    // Once written, the stored id is found and kept, so every later Settings reuses it. apply()
    // updates the in-memory preferences at once, so deviceId() returns the new id straight away.
    if (Strings.isNullOrEmpty(deviceId())) deviceId(Ids.generateUuid());
  }

  public int loggingLimit() {
    return config.getLimitLogQueue();
  }

  public boolean isAutoLoggingEnabled() {
    return config.isAutoLogging();
  }

  public String host() {
    return config.getHost();
  }

  /**
   * The https base URL of nlogger.json followed by the service id.
   */
  public String loggingUrl() {
    return Strings.ensureSuffix(config.getLoggingUrl(true), "/") + serviceId;
  }

  private Map<String, String> cookies() {
    Map<String, String> m = new HashMap<String, String>();
    try {
      // A missing entry parses as the empty object. Unparsable JSON is only logged, and the device
      // and user cookies below are still added.
      JSONObject inflow = new JSONObject(prefs.getString("inflow", "{}"));
      for (Iterator<String> keys = inflow.keys(); keys.hasNext(); ) {
        String key = keys.next();
        m.put(key, inflow.getString(key));
      }
    } catch (Exception e) {
      Logger.debug(e.getMessage());
    }
    // These go in after the inflow values, so an inflow key equal to the pcid or uid key is
    // overwritten. Inflow {src=ad}, device id d and user id u give {src=ad, pcid key=d, uid
    // key=u}. With no user id, the uid entry is left out.
    m.put(config.getPcidKey(), deviceId());
    if (!Strings.isNullOrEmpty(userId())) m.put(config.getUidKey(), userId());
    return m;
  }

  /**
   * Each of these rebuilds the map from the preferences, so looping over keys and fetching each
   * value reads them once per call.
   */
  public Set<String> cookieKeys() {
    return cookies().keySet();
  }

  public String cookieString() {
    return QueryStrings.toCookieString(cookies(), true);
  }

  public String cookieValue(String key) {
    return cookies().get(key);
  }

  public String deviceId() {
    return prefs.getString("device_id", null);
  }

  public void deviceId(String deviceId) {
    prefs.edit().putString("device_id", deviceId).apply();
  }

  public String userId() {
    return prefs.getString("user_id", null);
  }

  public void userId(String userId) {
    prefs.edit().putString("user_id", userId).apply();
  }

  /**
   * Replaces the stored inflow values; empty ones are dropped.
   */
  public void inflow(Map<String, String> inflow) {
    prefs.edit().putString("inflow", Json.toJsonString(inflow, true)).apply();
  }
}
