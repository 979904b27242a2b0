/*
 * Makes identifiers: random UUID strings, or the decimal text of a random integer below a bound,
 * one billion by default.
 */
package nlogger.util;

import java.util.Random;
import java.util.UUID;

public class Ids {
  public static String generateUuid() {
    return UUID.randomUUID().toString();
  }

  public static String random() {
    return random(1000000000);
  }

  public static String random(int max) {
    return Integer.toString(Math.abs(new Random().nextInt(max)));
  }
}
