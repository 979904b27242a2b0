/*
 * Sends one HTTP request per call through HttpURLConnection and reports the outcome in a Response
 * instead of throwing. get and post only choose the method and payload, and request does the work,
 * disconnecting in its finally block whenever a connection was opened. Both methods send the JSON
 * content type, GET included.
 */
package nlogger.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpClient {
  /**
   * Failures are logged, never thrown: the caller gets success false, and code stays 0 if no
   * response arrived.
   */
  private static Response request(boolean isPost, String uri, String payload, boolean readBody) {
    HttpURLConnection connection = null;
    Response response = new Response();

    try {
      URL url = new URL(uri);
      connection = (HttpURLConnection) url.openConnection();

      connection.setRequestMethod(isPost ? "POST" : "GET");
      connection.setRequestProperty("Accept-Charset", "UTF-8");
      connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
      // Each timeout is 3000 ms, so one call can block for about six seconds; avoid the main
      // thread.
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);

      // POST needs a non-null payload: a null one throws NullPointerException, which neither catch
      // here handles.
      if (isPost) {
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        os.write(payload.getBytes("UTF-8"));
        os.flush();
        os.close();
      }

      // getResponseCode sends the request if it has not gone yet and blocks until the status line
      // arrives.
      response.code = connection.getResponseCode();
      // Only exactly 200 counts as success; 201 or 204 do not.
      response.success = response.code == HttpURLConnection.HTTP_OK;

      if (response.success && readBody) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

        String line;
        // readLine drops line endings, so a body of "a\nb" is stored as "ab".
        while ((line = br.readLine()) != null) {
          sb.append(line);
        }

        response.data = sb.toString();
        br.close();
      }
    } catch (MalformedURLException e) {
      Logger.debug(e.getMessage());
    } catch (IOException e) {
      Logger.debug(e.getMessage());
    } finally {
      if (connection != null) connection.disconnect();
    }

    return response;
  }

  public static Response get(String uri) {
    // get() and post() both pass readBody false, so data is always null for them.
    return request(false, uri, null, false); //GET
  }

  public static Response post(String uri, String data) {
    return request(true, uri, data, false); //POST
  }

  /**
   * A new Response starts with success false, code 0 and data null, and request overwrites only
   * the fields it reaches.
   */
  public static class Response {
    public boolean success = false;
    public String data;
    public int code;
  }
}
