/*
 * Parses and builds flat key-value strings in two forms: query strings joined by "&", and cookie
 * strings split on ";" and joined by "; ". Parsing splits the text into pairs and then splits each
 * pair at its first "=". Joining URL-encodes values but not keys. It also filters maps by a list
 * of keys or by empty values, always returning a new map.
 */
package nlogger.util;

import nlogger.net.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryStrings {
  private static Map<String, String> parse(String qs, String kvDelimiter, String pairDelimiter, boolean ignoreEmptyValue) {
    Map<String, String> m = new HashMap<String, String>();

    // split takes a regular expression; ";" and "&" have no special meaning there.
    String[] pairs = qs.split(pairDelimiter);

    for (String pair : pairs) {
      // The limit of 2 keeps later "=" in the value, so "a=b=c" gives key "a", value "b=c". A pair
      // with no "=", such as "flag", is dropped.
      String[] kv = pair.split(kvDelimiter, 2);
      if (kv.length != 2) continue;

      String k = kv[0].trim();
      // No URL-decoding is done, so "a=x%20y" keeps the value "x%20y". Trimming removes the space
      // after ";" in cookie text.
      String v = kv[1].trim();
      if (ignoreEmptyValue && Strings.isNullOrEmpty(v)) continue;

      // A repeated key keeps its last value.
      m.put(k, v);
    }

    return m;
  }

  private static String join(Map<String, String> m, String kvDelimiter, String pairDelimiter, boolean ignoreEmptyValue) {
    StringBuffer sb = new StringBuffer();

    Iterator<Map.Entry<String, String>> iterator = m.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      String v = entry.getValue();

      // A skipped entry adds no delimiter, because delimiters are written only once the buffer is
      // non-empty.
      if (ignoreEmptyValue && Strings.isNullOrEmpty(v)) continue;

      try {
        if (sb.length() > 0) sb.append(pairDelimiter);
        sb.append(entry.getKey());
        sb.append(kvDelimiter);
        // URLEncoder writes a space as "+", so {a:"1", b:"x y"} joins to "a=1&b=x+y", in the map's
        // iteration order.
        sb.append(URLEncoder.encode(v, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        Logger.debug(e.getMessage());
      }
    }

    return sb.toString();
  }

  public static Map<String, String> filterByKeys(Map<String, String> m, List<String> keys) {
    Map<String, String> result = new HashMap<String, String>();

    for (String key : m.keySet()) {
      // keys.contains is a linear search of the list for each map key.
      if (keys.contains(key)) {
        result.put(key, m.get(key));
      }
    }

    return result;
  }

  public static Map<String, String> filterEmptyOut(Map<String, String> m) {
    Map<String, String> result = new HashMap<String, String>();

    for (String key : m.keySet()) {
      String value = m.get(key);
      if (!Strings.isNullOrEmpty(value)) result.put(key, value);
    }

    return result;
  }

  public static Map<String, String> fromCookieString(String cookieString, boolean ignoreEmptyValue) {
    return parse(cookieString, "=", ";", ignoreEmptyValue);
  }

  public static Map<String, String> fromQueryString(String queryString, boolean ignoreEmptyValue) {
    return parse(queryString, "=", "&", ignoreEmptyValue);
  }

  public static String toCookieString(Map<String, String> m, boolean ignoreEmptyValue) {
    return join(m, "=", "; ", ignoreEmptyValue);
  }

  public static String toQueryString(Map<String, String> m, boolean ignoreEmptyValue) {
    return join(m, "=", "&", ignoreEmptyValue);
  }
}
