/*
 * Static front end for an event-logging SDK. configure() creates one instance around the
 * application context, which fills the shared static Settings, EventFactory and LogDispatcher and
 * starts the dispatcher. Each event call builds an Event through the factory and hands it to the
 * dispatcher, while the id, cookie and inflow accessors read or write the shared Settings. Every
 * public call except configure and a null updateAdInflow needs configure to have run first.
 */
package nlogger;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import com.zenrerix.nlogger.service.LifecycleService;
import com.zenrerix.nlogger.service.LogDispatcher;

import nlogger.config.Settings;
import nlogger.event.Event;
import nlogger.event.EventFactory;
import nlogger.net.Logger;

import java.util.Map;
import java.util.Set;

public class NLogger extends ContextWrapper {
  private static LogDispatcher sender;
  private static EventFactory events;
  /**
   * Assigned once in initialize and never cleared; checkConfigured treats null here as "not
   * configured".
   */
  private static NLogger instance;
  private static Settings settings;

  private NLogger(Application application, String apiKey) {
    super(application);

    // Settings must be built first because both the factory and the dispatcher read it.
    settings = new Settings(this, apiKey);
    events = new EventFactory(settings);
    sender = new LogDispatcher(this, settings.loggingLimit());
  }

  /**
   * Writes a debug log and throws on to the caller when configure() has not run.
   */
  private static void checkConfigured() {
    try {
      if (instance == null) throw new IllegalStateException("Be sure to call NLogger.configure() first");
    } catch (Exception e) {
      Logger.debug(e.getMessage());
      throw e;
    }
  }

  private static void initialize(Application application, String apiKey) {
    // Later configure calls return here, so a second apiKey is ignored and the first Settings
    // stays in use.
    if (instance != null) return;

    Logger.debug("NLogger SDK 2021/07/12 Build 1");
    instance = new NLogger(application, apiKey);
    instance.startSender();

    // Lifecycle tracking runs in a service; a failure to start it is ignored
    if (settings.isAutoLoggingEnabled()) {
      try {
        instance.startService(new Intent(instance, LifecycleService.class));
      } catch (Exception e) { }
    }
  }

  private static void sendEvent(Event event) {
    sender.log(event);
  }

  /**
   * Passes a null apiKey through to Settings.
   */
  public static void configure(Application application) {
    initialize(application, null);
  }

  private void startSender() {
    sender.start();
  }

  /**
   * Shorthand that sends immediately with no user id and no cookies.
   */
  public static void event(String eventTitle, Map<String, String> additionalParams) {
    event(true, null, eventTitle, additionalParams, null);
  }

  public static Set<String> getCookieKeys() {
    checkConfigured();
    return settings.cookieKeys();
  }

  public static String getCookieString() {
    checkConfigured();
    return settings.cookieString();
  }

  public static String getCookieValue(String key) {
    checkConfigured();
    return settings.cookieValue(key);
  }

  public static String getNLoggerDeviceId() {
    checkConfigured();
    return settings.deviceId();
  }

  public static String getNLoggerUserId() {
    checkConfigured();
    return settings.userId();
  }

  public static void setDeviceId(String deviceId) {
    checkConfigured();
    settings.deviceId(deviceId);
  }

  public static void setUserId(String userId) {
    checkConfigured();
    settings.userId(userId);
  }

  public static void updateAdInflow(Map<String, String> inflow) {
    // Returns before the configuration check, so a null map never throws, even before configure.
    if (inflow == null) return;

    checkConfigured();
    settings.inflow(inflow);
  }

  public static void configure(Application application, String apiKey) {
    initialize(application, apiKey);
  }

  public static void event(boolean logNow, String userId, String eventTitle, Map<String, String> additionalParams) {
    event(logNow, userId, eventTitle, additionalParams, null);
  }

  public static void event(String userId, String eventTitle, Map<String, String> additionalParams, Map<String, String> cookies) {
    event(true, userId, eventTitle, additionalParams, cookies);
  }

  /**
   * Every event overload ends here. The check must come first because events and sender stay null
   * until configure runs.
   */
  public static void event(boolean logNow, String userId, String eventTitle, Map<String, String> additionalParams, Map<String, String> cookies) {
    checkConfigured();
    Event event = events.event(eventTitle, additionalParams, cookies, logNow, userId);
    sendEvent(event);
  }
}
