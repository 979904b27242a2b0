/*
 * event() only assembles an Event; nothing goes out until the caller calls send() on it. The fixed
 * keys are written after params, so a parameter named event, host, pcid, uid, ts or cookie is
 * replaced.
 */
package nlogger.event;

import nlogger.config.Settings;
import nlogger.util.QueryStrings;
import nlogger.util.Time;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds each event from its title and parameters and the current settings: host, device id, user
 * id (the given one, else the stored one), time in ms and the cookie string (the settings' cookies,
 * then the given ones).
 */
public class EventFactory {
  private final Settings settings;

  public EventFactory(Settings settings) {
    this.settings = settings;
  }

  public Event event(String title, Map<String, String> params, Map<String, String> cookies, boolean logNow, String userId) {
    Map<String, String> data = new HashMap<String, String>();
    if (params != null) data.putAll(params);

    Map<String, String> allCookies = new HashMap<String, String>();
    for (String key : settings.cookieKeys()) allCookies.put(key, settings.cookieValue(key));
    // Given cookies win on equal keys: settings {src=ad} with given {src=mail} yields src=mail.
    if (cookies != null) allCookies.putAll(cookies);

    data.put("event", title);
    data.put("host", settings.host());
    data.put("pcid", settings.deviceId());
    // A null userId falls back to the stored one, which may itself be null.
    data.put("uid", userId != null ? userId : settings.userId());
    data.put("ts", String.valueOf(Time.now()));
    data.put("cookie", QueryStrings.toCookieString(allCookies, true));
    return new Event(settings.loggingUrl(), data, logNow);
  }
}
