/*
 * Static front end of the tracker. Callers may first add custom cookies, then call startLogging
 * once to check the INTERNET permission, build the shared SessionTracker and start a daemon worker
 * thread, then call logging for each action. logging builds a LogRequest and sendLog places it in
 * a queue capped at 1000 entries; the worker in run waits on that queue, turns each request into a
 * payload with the tracker and sends it as an HTTP GET to the endpoint. The tracker field acts as
 * the started flag: while it is null, logging does nothing, appendCookie accepts entries and the
 * getters return empty strings.
 */
package torrevel.track;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WiseLogger implements Runnable {

	/**
	 * Runnable given to the worker thread; replaced by each startLogging call that gets past the
	 * tracker check.
	 */
	private static WiseLogger instance;
	/**
	 * Callers add to it and the worker waits on it under its monitor.
	 */
	private static Queue<LogRequest> logQueue = new LinkedBlockingQueue<LogRequest>();

	/**
	 * Stays null until appendCookie accepts its first entry.
	 */
	private static ArrayList<CookieEntry> customCookieList = null;

	private static String endpointUrl = null;
	private static SessionTracker tracker = null;
	private static Context context = null;
	/**
	 * Loop condition of run; set true by startLogging and false by setIsRunningFalse.
	 */
	private static boolean running = true;
	

	private static boolean lacksPermission(String permisstion, PackageManager manager, String packageName) {
		return (manager.checkPermission(permisstion, packageName) != PackageManager.PERMISSION_GRANTED);
	}

	// Custom Cookie를 append합니다 (8개 이상은 담지 않습니다.)
	public static synchronized void appendCookie(String key, String value) throws Exception {
		// Cookies are only accepted before startLogging, because the tracker copies the list once
		// in its init. Limits are counted in bytes of the platform default charset, key at most 32
		// and value at most 128; null, blank or oversized input is logged and dropped, and a
		// repeated key is kept as a separate entry.
		if (tracker != null)
			return;
		if (Strings.isNullOrEmpty(key) || Strings.isNullOrEmpty(value)) {
			Log.i("appendCookie", "CUSTOMCOOKIE : key or value is Null");
			return;
		}

		if (key.getBytes().length > 32) {
			Log.i("appendCookie", "CustomCookie : Key is Too Long (MAX : 32)");
			return;
		}

		if (value.getBytes().length > 128) {
			Log.i("appendCookie", "Custom Cookie : value is Too Long (MAX : 128)");
			return;
		}

		if (WiseLogger.customCookieList == null) {
			WiseLogger.customCookieList = new ArrayList<CookieEntry>();
		}

		// 8개 이상은 담지 않습니다.
		if (customCookieList.size() >= 8)
			return;

		CookieEntry oCookie = new CookieEntry(key, value);
		customCookieList.add(oCookie);
	}

	private static void requireInternetPermission(PackageManager pManager, String packageName) throws Exception {
		if (lacksPermission("android.permission.INTERNET", pManager, packageName)) {
			throw new TrackException("CANNOT ACCESS INTERNET, Check Permission INTERNET");
		}
	}

	private static String extractHost(String endPoint) {
		String host = endPoint;
		int index;
		if (endPoint.startsWith("http://")) {
			host = host.substring(7);
		} else if (endPoint.startsWith("https://")) {
			host = host.substring(8);
		} else if (endPoint.startsWith("/")) {
			host = host.substring(1);
		}

		index = host.indexOf('/');
		if (index != -1)
			host = host.substring(0, index);
		index = host.indexOf(':');
		if (index == -1) {
			return host;
		} else {
			return host.substring(0, index);

		}

	}

	public static String getCountry() {
		if (WiseLogger.tracker == null)
			return "";
		return WiseLogger.tracker.country;
	}

	public static ArrayList<CookieEntry> getCustomCookieList() {
		return WiseLogger.customCookieList;
	}

	/**
	 * Same fields as the request part, joined with a plain '|' instead of '&' and not encoded.
	 */
	public static String getDeviceInfo() {
		if (WiseLogger.tracker == null)
			return "";
		StringBuffer sb = new StringBuffer();
		sb.append("wl_mo=");
		sb.append(WiseLogger.tracker.model);
		sb.append("|wl_ma=");
		sb.append(WiseLogger.tracker.manufacturer);
		sb.append("|wl_sn=");
		sb.append("Android");
		sb.append("|wl_v=");
		sb.append(WiseLogger.tracker.osVersion);
		sb.append("|wl_r=");
		sb.append(WiseLogger.tracker.resolution);
		sb.append("|wl_l=");
		sb.append(WiseLogger.tracker.language);
		sb.append("|wl_c=");
		sb.append(WiseLogger.tracker.country);

		return sb.toString();
	}

	/**
	 * Creates an instance only when none exists; startLogging overwrites it.
	 */
	public static synchronized WiseLogger getInstance() {
		if (WiseLogger.instance == null)
			WiseLogger.instance = new WiseLogger();
		return WiseLogger.instance;
	}

	public static String getLocale() {
		if (WiseLogger.tracker == null)
			return "";
		return WiseLogger.tracker.language;
	}

	public static String getManufactureName() {
		if (WiseLogger.tracker == null)
			return "";
		return WiseLogger.tracker.manufacturer;
	}

	public static String getModelName() {
		if (WiseLogger.tracker == null)
			return "";
		return WiseLogger.tracker.model;
	}

	public static String getPcid() {
		if (WiseLogger.tracker == null)
			return "";
		return WiseLogger.tracker.pcId;
	}

	public static String getResolution() {
		if (WiseLogger.tracker == null)
			return "";
		return WiseLogger.tracker.resolution;
	}

	public static String getSystemName() {
		if (WiseLogger.tracker == null)
			return "";
		return "Android";
	}

	public static String getVersionID() {
		if (WiseLogger.tracker == null)
			return "";
		return WiseLogger.tracker.osVersion;
	}
	
	/**
	 * Logs an action with no uid cookie and no sid override.
	 */
	public static void logging(Context context,String actionName) throws UnsupportedEncodingException, TrackException{
		logging(context, actionName, null,null);
	}

	/**
	 * When 1000 requests are already queued the new one is dropped without a log line; otherwise
	 * it is added and the waiting worker is woken.
	 */
	public static void sendLog(LogRequest log) {
		boolean isNeedAdd = true;
		synchronized (WiseLogger.logQueue) {
			if (WiseLogger.logQueue.size() >= 1000)
				isNeedAdd = false;
			if (isNeedAdd) {
				Log.i("Track", "ADD LOG QUEUE");
				WiseLogger.logQueue.add(log);
				WiseLogger.logQueue.notifyAll();
			}
		}
	}

	/**
	 * run stops once it sees the flag false at the top of its loop, or after a wakeup that finds
	 * the queue empty.
	 */
	public static void setIsRunningFalse() {
		WiseLogger.running = false;
	}

	/**
	 * Only the first call that builds the tracker takes effect; later calls return without changing
	 * the endpoint or sid. Throws TrackException when the INTERNET permission is missing.
	 */
	public static synchronized void startLogging(Context appcontext, String sid, String endPoint) throws Exception {
		if (WiseLogger.tracker != null)
			return;
		WiseLogger.instance = new WiseLogger();
		WiseLogger.context = appcontext;
		WiseLogger.endpointUrl = endPoint;
		extractHost(endPoint);

		PackageManager pManager = WiseLogger.context.getPackageManager();
		ApplicationInfo info = WiseLogger.context.getApplicationInfo();
		try {
			// If the permission check throws, tracker stays null, so a later startLogging call can
			// try again.
			WiseLogger.requireInternetPermission(pManager, info.packageName);
		} catch (Exception e) {
			throw e;
		}

		// Setting tracker is what makes later startLogging and appendCookie calls return early and
		// lets logging enqueue.
		if (WiseLogger.tracker == null)
			WiseLogger.tracker = new SessionTracker(appcontext, sid);
		WiseLogger.running = true;
		// A daemon thread does not keep the process alive; each successful start launches a new
		// thread on the fresh instance.
		Thread thread = new Thread(WiseLogger.instance);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Like the three-argument form, but also passes custom cookie names to the tracker and drops
	 * one trailing '/' from the endpoint, e.g. host/log/ becomes host/log before ?payload is
	 * appended.
	 */
	public static synchronized void startLogging(Context appcontext, String sid, String endpoint, String pcidCookieName,
			String uidCookieName) throws Exception {

		if (WiseLogger.tracker != null)
			return;
		WiseLogger.instance = new WiseLogger();
		WiseLogger.context = appcontext;

		if (endpoint.endsWith("/")) {
			WiseLogger.endpointUrl = endpoint.substring(0, endpoint.length() - 1);

		} else {
			WiseLogger.endpointUrl = endpoint;
		}

		PackageManager pManager = WiseLogger.context.getPackageManager();
		ApplicationInfo pInfo = WiseLogger.context.getApplicationInfo();
		try {
			WiseLogger.requireInternetPermission(pManager, pInfo.packageName);
		} catch (Exception e) {
			throw e;
		}
		if (WiseLogger.tracker == null)
			WiseLogger.tracker = new SessionTracker(appcontext, sid, pcidCookieName, uidCookieName);
		WiseLogger.running = true;
		Thread thread = new Thread(WiseLogger.instance);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Worker loop: blocks on the queue monitor until a request is present, takes one, builds its
	 * payload with the shared tracker and sends a GET with 3-second connect and read timeouts.
	 * Network failures are logged and the loop goes on to the next request.
	 */
	@Override
	public void run() {
		Log.i("THREAD", "startThread");
		// 로그 큐가 안비어있다면 실행
		while (WiseLogger.running) {
			synchronized (WiseLogger.logQueue) {
				while (WiseLogger.logQueue.isEmpty()) {
					try {
						WiseLogger.logQueue.wait();
						// 중지되었고 큐가 비어 있으면 스레드 종료
						if (WiseLogger.logQueue.isEmpty() && !WiseLogger.running)
							return;
					} catch (InterruptedException e) {
						// An interrupt while waiting is logged and the inner loop waits again
						// while the queue is empty.
						Log.i("Acme", (e.getMessage() == null) ? "Interrupt/E" : e.getMessage());
					}
				}
			}
			LogRequest log = WiseLogger.logQueue.poll();
			if (log == null)
				continue;
			try {

				final HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 3000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				String requestString = null;
				// Nothing is sent when makeRequest yields null or no endpoint has been set.
				requestString = log.makeRequest(WiseLogger.tracker);
				if (requestString != null && endpointUrl != null) {
					// The payload is already URL-encoded and delimited, so it forms the whole
					// query after '?'.
					HttpRequestBase request = new HttpGet(endpointUrl + "?" + requestString);					
					httpClient.execute(request);
				}
			} catch (MalformedURLException e) {
				Log.i("Acme", (e.getMessage() == null) ? "MalURL/E" : e.getMessage());
			} catch (SocketTimeoutException e) {
				Log.i("SocketAcme", (e.getMessage() == null) ? "So/E" : e.getMessage());
			} catch (IOException e) {
				Log.i("IOAcme", (e.getMessage() == null) ? "IO/E" : e.getMessage());
			}
		}
	}

	public static void logging(Context context,String actionName, String cookieValue) throws UnsupportedEncodingException, TrackException {
		logging(context,actionName, cookieValue,null);	
	}

	/**
	 * Does nothing before startLogging; otherwise an invalid action name throws TrackException
	 * from LogRequest before anything is queued. A non-null cookieValue becomes the uid cookie,
	 * and a non-empty sid replaces the tracker's sid for this request only.
	 */
	public static void logging(Context context,String actionName, String cookieValue,String sid) throws UnsupportedEncodingException, TrackException {
		// torrevel 준비가 안되었다면 로깅 시도 자체를 하지 않습니다.
		if (tracker == null)
			return;
		LogRequest request = new LogRequest(context,actionName,cookieValue,sid);
		sendLog(request);
	}
}
