/*
 * Puts the SdkConstants names it inherits, four extra control actions, and static forwards to
 * DiloUtilKt under one class. The forwards return whatever the DiloUtilKt log and blank-check
 * functions return, unchanged.
 */
package kr.co.cynevo.sdk;

/**
 * The SDK's action and extra names (SdkConstants, plus the four control actions that only the SDK
 * sends to DiloService) and its log functions and blank check (top level in DiloUtil.kt), under the
 * one name its classes call.
 */
public final class DiloUtil extends SdkConstants {
  /**
   * Each action is the SDK package prefix plus its own constant name, so these four never equal
   * one another.
   */
  public static final String ACTION_DILO_SERVICE_RELEASE = "kr.co.cynevo.sdk.ACTION_DILO_SERVICE_RELEASE";
  public static final String ACTION_DILO_SERVICE_PLAY_OR_PAUSE =
      "kr.co.cynevo.sdk.ACTION_DILO_SERVICE_PLAY_OR_PAUSE";
  public static final String ACTION_DILO_SERVICE_SKIP = "kr.co.cynevo.sdk.ACTION_DILO_SERVICE_SKIP";
  public static final String ACTION_DILO_NOTIFICATION_PLAY_PAUSE =
      "kr.co.cynevo.sdk.ACTION_DILO_NOTIFICATION_PLAY_PAUSE";

  /**
   * With a private constructor and a final class, only the statics are usable.
   */
  private DiloUtil() {}

  public static int logDebug(Object msg) {
    return DiloUtilKt.logDebug(msg);
  }

  public static int logError(Object msg) {
    return DiloUtilKt.logError(msg);
  }

  public static int logVerbose(Object msg) {
    return DiloUtilKt.logVerbose(msg);
  }

  public static boolean isBlankString(String s) {
    return DiloUtilKt.isBlankString(s);
  }
}
