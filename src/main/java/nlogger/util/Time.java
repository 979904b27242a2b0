/*
 * Reads the wall clock in milliseconds and reports whole hours elapsed since a given timestamp.
 */
package nlogger.util;

import java.util.Date;

public class Time {
  public static long intervalSince(long last) {
    long diff = now() - last;
    // Integer division truncates, so 119 minutes gives 1.
    return diff / 1000 / 60 / 60;
  }

  public static long now() {
    return new Date().getTime();
  }
}
