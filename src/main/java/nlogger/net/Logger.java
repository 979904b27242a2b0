/*
 * Thin wrapper over android.util.Log that writes debug, error and info messages under the tag
 * "nlogger". The Object overloads call toString on their argument.
 */
package nlogger.net;

import android.util.Log;

public class Logger {
  public static void debug(Object message) {
    debug(message.toString());
  }

  public static void debug(String message) {
    // Concatenating with an empty string turns a null message into the text "null".
    Log.d("nlogger", "" + message);
  }

  public static void error(Object message) {
    error(message.toString());
  }

  public static void error(String message) {
    Log.e("nlogger", "" + message);
  }

  public static void info(Object message) {
    info(message.toString());
  }

  public static void info(String message) {
    Log.i("nlogger", "" + message);
  }
}
