package nlogger.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpClient2 {
  /**
   * Failures are logged, never thrown: the caller gets success false, and code stays 0 if no
   * response arrived.
   */
  private static Response2 request(boolean isPost, String uri, String payload, boolean readBody) {
    HttpURLConnection c = null;
    Response2 r = new Response2();

    try {
      URL url = new URL(uri);
      c = (HttpURLConnection) url.openConnection();

      c.setRequestMethod(isPost ? "POST" : "GET");
      c.setRequestProperty("Accept-Charset", "UTF-8");
      c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
      // Each timeout is 3000 ms, so one call can block for about six seconds; avoid the main
      // thread.
      c.setConnectTimeout(3000);
      c.setReadTimeout(3000);

      if (isPost) {
        c.setDoOutput(true);
        OutputStream os = c.getOutputStream();
        os.write(payload.getBytes("UTF-8"));
        os.flush();
        os.close();
      }

      r.code = c.getResponseCode();
      // Only exactly 200 counts as success; 201 or 204 do not.
      r.success = r.code == 200;

      if (r.success && readBody) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));

        String line;
        while ((line = br.readLine()) != null) {
          sb.append(line);
        }

        r.data = sb.toString();
        br.close();
      }
    } catch (MalformedURLException e) {
      Logger.debug(e.getMessage());
    } catch (IOException e) {
      Logger.debug(e.getMessage());
    } finally {
      if (c != null) c.disconnect();
    }

    return r;
  }

  public static Response2 get(String uri) {
    // get() and post() both pass readBody false, so data is always null for them.
    return request(false, uri, null, false); //GET
  }

  public static Response2 post(String uri, String data) {
    return request(true, uri, data, false); //POST
  }

  public static class Response2 {
    public boolean success = false;
    public String data;
    public int code;
  }
}
