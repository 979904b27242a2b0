/*
 * Defines broadcast action strings, intent extra keys and build labels, and builds one
 * IntentFilter that matches every action constant. The filter is filled in the static block, which
 * runs after the field initializers, so it exists before actions are added. getAdUrl picks the ad
 * endpoint from a test flag.
 */
package kr.co.cynevo.sdk;

import android.content.IntentFilter;

public class SdkConstants {
  public static final String ACTION_ON_AD_COMPLETED = "kr.co.cynevo.sdk.ACTION_ON_AD_COMPLETED";
  public static final String ACTION_ON_AD_READY = "kr.co.cynevo.sdk.ACTION_ON_AD_READY";
  public static final String ACTION_ON_AD_SKIPPED = "kr.co.cynevo.sdk.ACTION_ON_AD_SKIPPED";
  public static final String ACTION_ON_AD_START = "kr.co.cynevo.sdk.ACTION_ON_AD_START";
  public static final String ACTION_ON_ALL_AD_COMPLETED =
      "kr.co.cynevo.sdk.ACTION_ON_ALL_AD_COMPLETED";
  public static final String ACTION_ON_COMPANION_CLOSED =
      "kr.co.cynevo.sdk.ACTION_ON_COMPANION_CLOSED";
  public static final String ACTION_ON_ERROR = "kr.co.cynevo.sdk.ACTION_ON_ERROR";
  public static final String ACTION_ON_MESSAGE = "kr.co.cynevo.sdk.ACTION_ON_MESSAGE";
  public static final String ACTION_ON_NO_FILL = "kr.co.cynevo.sdk.ACTION_ON_NO_FILL";
  public static final String ACTION_ON_PAUSE = "kr.co.cynevo.sdk.ACTION_ON_PAUSE";
  public static final String ACTION_ON_RESUME = "kr.co.cynevo.sdk.ACTION_ON_RESUME";
  public static final String ACTION_ON_SKIP_ENABLED = "kr.co.cynevo.sdk.ACTION_ON_SKIP_ENABLED";
  public static final String ACTION_ON_SVC_DESTROYED = "kr.co.cynevo.sdk.ACTION_ON_SVC_DESTROYED";
  public static final String ACTION_ON_TIME_UPDATE = "kr.co.cynevo.sdk.ACTION_ON_TIME_UPDATE";
  public static final String ACTION_RELOAD_COMPANION = "kr.co.cynevo.sdk.ACTION_RELOAD_COMPANION";

  public static final String DILO_SDK_BUILD_DATE = "2021/06/22 10:16:47";
  /**
   * Created empty here, then filled by the static block; it has no categories or data types, so
   * matching rests on the action alone.
   */
  public static final IntentFilter DILO_INTENT_FILTER = new IntentFilter();
  public static final String DILO_SDK_BUILDER = "Sample-Builder";
  public static final String DILO_SDK_BUILD_TYPE = "release";
  public static final String DILO_SDK_VERSION = "0.6";
  /**
   * Extra keys add an extra segment to the action prefix; the filter ignores them, since
   * IntentFilter matches on action, category and data, not on extras.
   */
  public static final String EXTRA_AD_INFO = "kr.co.cynevo.sdk.extra.AD_INFO";
  public static final String EXTRA_ERROR = "kr.co.cynevo.sdk.extra.ERROR";
  public static final String EXTRA_MESSAGE = "kr.co.cynevo.sdk.extra.MESSAGE";
  public static final String EXTRA_PROGRESS = "kr.co.cynevo.sdk.extra.PROGRESS";

  static {
    // Each of the fifteen ACTION_ constants is added once here; a new action constant is matched
    // only if it is also added to this list.
    DILO_INTENT_FILTER.addAction(ACTION_RELOAD_COMPANION);
    DILO_INTENT_FILTER.addAction(ACTION_ON_COMPANION_CLOSED);
    DILO_INTENT_FILTER.addAction(ACTION_ON_SKIP_ENABLED);
    DILO_INTENT_FILTER.addAction(ACTION_ON_AD_SKIPPED);
    DILO_INTENT_FILTER.addAction(ACTION_ON_AD_COMPLETED);
    DILO_INTENT_FILTER.addAction(ACTION_ON_ALL_AD_COMPLETED);
    DILO_INTENT_FILTER.addAction(ACTION_ON_AD_READY);
    DILO_INTENT_FILTER.addAction(ACTION_ON_NO_FILL);
    DILO_INTENT_FILTER.addAction(ACTION_ON_AD_START);
    DILO_INTENT_FILTER.addAction(ACTION_ON_TIME_UPDATE);
    DILO_INTENT_FILTER.addAction(ACTION_ON_PAUSE);
    DILO_INTENT_FILTER.addAction(ACTION_ON_RESUME);
    DILO_INTENT_FILTER.addAction(ACTION_ON_ERROR);
    DILO_INTENT_FILTER.addAction(ACTION_ON_MESSAGE);
    DILO_INTENT_FILTER.addAction(ACTION_ON_SVC_DESTROYED);
  }

  /**
   * Returns one of two fixed strings: true gives the staging endpoint on a non-default port, false
   * the production HTTPS endpoint. Nothing is read from configuration, and the result is never
   * null.
   */
  public static String getAdUrl(boolean isTest) {
    return isTest ? "http://staging.example:17001/audio/ads"
                  : "https://prod.example/audio/ads";
  }
}
