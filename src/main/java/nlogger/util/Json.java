/*
 * Turns string maps, or lists of them, into JSON text with org.json. It can skip entries whose
 * values are null or empty, and each list element becomes one object in a JSON array.
 */
package nlogger.util;

import nlogger.net.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Json {
  /**
   * Values are URL-encoded only when urlEncodeValues is true; every caller here passes false.
   */
  private static org.json.JSONObject toJsonObject(Map<String, String> data, boolean dropEmptyValues, boolean urlEncodeValues) {
    org.json.JSONObject o = new org.json.JSONObject();

    // An entry whose encoding or put fails is logged and skipped, and the remaining entries are
    // still written.
    for (Map.Entry<String, String> entry : data.entrySet()) {
      String key = entry.getKey();
      String val = entry.getValue();
      if (dropEmptyValues && Strings.isNullOrEmpty(val)) continue;

      try {
        if (urlEncodeValues) val = URLEncoder.encode(val, "UTF-8");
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
   * Drops empty values, so toJsonString("a", "") gives "{}", while ("a", "1") gives {"a":"1"}.
   */
  public static String toJsonString(String key, String value) {
    Map<String, String> m = new HashMap<String, String>();
    m.put(key, value);
    return Json.toJsonString(m, true);
  }

  public static String toJsonString(List<Map<String, String>> data, boolean dropEmptyValues) {
    org.json.JSONArray a = new org.json.JSONArray();

    // Array order follows the list order, and a map that ends up empty still adds "{}".
    for (Map<String, String> m : data) {
      a.put(toJsonObject(m, dropEmptyValues, false));
    }

    return a.toString();
  }

  public static String toJsonString(Map<String, String> data, boolean dropEmptyValues) {
    org.json.JSONObject o = toJsonObject(data, dropEmptyValues, false);
    return o.toString(); //application/json
  }
}
