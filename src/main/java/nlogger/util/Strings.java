/*
 * String helpers: trim a string and then append a suffix only if it is missing, and a
 * null-or-empty test.
 */
package nlogger.util;

public class Strings {
  public static String ensureSuffix(String input, String suffix) {
    input = input.trim();
    return input.endsWith(suffix) ? input : input + suffix;
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }
}
