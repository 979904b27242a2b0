/*
 * waiting is static, so held-back events from every Event share one list, and the batch goes to
 * the URL of the event that sends now. For example, A and B made with logNow false, followed by C
 * made with true, make C post [A, B, C].
 */
package nlogger.event;

import nlogger.net.HttpClient;
import nlogger.util.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One log event. send() POSTs it as a JSON array to the logging URL; an event made with logNow
 * false waits and goes out in the same array as the next event that is sent now.
 */
public class Event {
  private static final List<Map<String, String>> waiting = new ArrayList<Map<String, String>>();

  private final String url;
  private final Map<String, String> data;
  private final boolean logNow;

  public Event(String url, Map<String, String> data, boolean logNow) {
    this.url = url;
    this.data = data;
    this.logNow = logNow;
  }

  public void send() throws IOException {
    List<Map<String, String>> batch;
    synchronized (waiting) {
      waiting.add(data);
      if (!logNow) return;
      batch = new ArrayList<Map<String, String>>(waiting);
      waiting.clear();
    }

    // The post happens outside the lock so other threads can queue meanwhile. The batch has
    // already left waiting, so a failed post throws without putting those events back.
    HttpClient.Response response = HttpClient.post(url, Json.toJsonString(batch, true));
    if (!response.success) throw new IOException("Log send failed (" + response.code + "): " + url);
  }

  @Override
  public String toString() {
    return Json.toJsonString(data, true);
  }
}
