package nlogger.util;

import nlogger.net.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Json {
  /**
   * Values are URL-encoded only when removeAllNulls is true; every caller here passes false.
   */
  private static org.json.JSONObject toJsonObject(Map<String, String> data, boolean fillEmptysWithNa, boolean removeAllNulls) {
    org.json.JSONObject o = new org.json.JSONObject();

    for (Map.Entry<String, String> entry : data.entrySet()) {
      String key = entry.getKey();
      String val = entry.getValue();
      // When fillEmptysWithNa is true, null or empty values are dropped, not written.
      if (fillEmptysWithNa && Strings.isNullOrEmpty(val)) continue;

      try {
        if (removeAllNulls) val = URLEncoder.encode(val, "UTF-8");
        o.put(key, val);
      } catch (UnsupportedEncodingException e) {
        Logger.debug(e.getMessage());
      } catch (org.json.JSONException e) {
        Logger.debug(e.getMessage());
      }
    }

    return o;
  }

  /**
   * Wraps one pair; an empty or null value is dropped, leaving no entries.
   */
  public static String toJsonString(String key, String value) {
    Map<String, String> m = new HashMap<String, String>();
    m.put(key, value);
    return Json.toJsonString(m, true);
  }

  /**
   * One element per map, in list order, with values written as given.
   */
  public static String toJsonString(List<Map<String, String>> data, boolean fillEmptysWithNa) {
    org.json.JSONArray a = new org.json.JSONArray();

    for (Map<String, String> m : data) {
      a.put(toJsonObject(m, fillEmptysWithNa, false));
    }

    return a.toString();
  }

  public static String toJsonString(Map<String, String> data, boolean fillEmptysWithNa) {
    org.json.JSONObject o = toJsonObject(data, fillEmptysWithNa, false);
    return o.toString(); //application/json
  }
}
