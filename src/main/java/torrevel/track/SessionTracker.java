/*
 * Gathers device and locale details plus stored visit identifiers and turns them into the text of
 * one tracking request. Each constructor stores the context and caller sid and then calls init.
 * init fills the device fields, starts a new session through setSessionID, loads or creates the
 * lasting pc id, and copies the custom cookie list held by WiseLogger. makeDefaultData then joins
 * a request part, a cookie part and an agent part, each built from those fields, into one
 * delimited payload. WiseLogger's getters read the fields directly, so they stay null until init
 * has run with a non-null context.
 */
package torrevel.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;

public class SessionTracker {

	Context context;


	String country;
	String language;
	String osVersion;
	String model;
	String manufacturer;
	String resolution;
	/**
	 * Whole days since the previous session started, capped at 1095; 0 on the first session.
	 */
	Integer visitInterval=0; 
	/**
	 * Sessions counted on this device including the current one, capped at 100000.
	 */
	Integer visitCount=0;


	/**
	 * Random id replaced by every setSessionID call and sent as WL_SESSION.
	 */
	String sessionId;
	/**
	 * Default cookie names; the four-argument constructor may replace them with URL-encoded custom
	 * names.
	 */
	String pcidCookieName = "WL_PCID";
	String uidCookieName = "WL_UID";
	String pcId;
	/**
	 * Caller-supplied sid written into the sid= field when a request passes none.
	 */
	String sid;
	/**
	 * Copy of WiseLogger's custom cookies made in init, each as name=value followed by ';'; null
	 * when none had been appended.
	 */
	String customCookies = null;
	
	public boolean checkPermission(String permisstion, PackageManager manager, String packageName) {
		return (manager.checkPermission(permisstion, packageName) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Walks every interface and address and returns the first non-loopback address as text; null
	 * when none exists or the interfaces cannot be listed, in which case the error is logged.
	 */
	public String getLocalIpAddress() {
		String ipaddr = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ipaddr = inetAddress.getHostAddress().toString();
						return ipaddr;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("Acme", (ex.getMessage() == null) ? "So/E" : ex.getMessage());
		}
		return ipaddr;
	}

	public String getSharedID(SharedPreferences sp, String spkey) {
		return sp.getString(spkey, null);
	}

	/**
	 * Maps the running SDK level to a codename for the earliest platform levels only; any later
	 * level yields Unknown.
	 */
	public String getVersionString() {
		String osVersion;
		switch (Build.VERSION.SDK_INT) {
		case android.os.Build.VERSION_CODES.BASE:
			osVersion = "BASE";
			break;
		case android.os.Build.VERSION_CODES.BASE_1_1:
			osVersion = "BASE 1.1";
			break;
		case android.os.Build.VERSION_CODES.CUPCAKE:
			osVersion = "CUPCAKE";
			break;
		case android.os.Build.VERSION_CODES.DONUT:
			osVersion = "DONUT";
			break;
		case android.os.Build.VERSION_CODES.ECLAIR:
			osVersion = "ECLAIR";
			break;
		case android.os.Build.VERSION_CODES.ECLAIR_0_1:
			osVersion = "ECLAIR 0.1";
			break;
		case android.os.Build.VERSION_CODES.ECLAIR_MR1:
			osVersion = "ECLAIR MR1";
			break;
		case android.os.Build.VERSION_CODES.FROYO:
			osVersion = "FROYO";
			break;
		default:
			osVersion = "Unknown";
			break;
		}

		return osVersion;
	}

	/**
	 * Replaces each '+' and each space with '_', e.g. Galaxy S+ becomes Galaxy_S_; the '+' is
	 * escaped because replaceAll takes a regular expression.
	 */
	private String sanitize(String text) {
		String sanitized;
		sanitized = text.replaceAll("\\+", "_");
		sanitized = sanitized.replaceAll(" ", "_");
		return sanitized;
	}

	/**
	 * Each call starts a new session in preferences, so every constructed tracker counts as one
	 * more visit.
	 */
	public void init() {
		if (context == null)
			return;

		// Sanitizing keeps spaces and '+' out of these values, which URL encoding would otherwise
		// turn into or confuse with encoded spaces.
		osVersion = sanitize(Build.VERSION.RELEASE);
		model = sanitize(Build.MODEL); // 기종이름
		manufacturer = sanitize(Build.MANUFACTURER); // 제조사
		getLocalIpAddress();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// Updates the visit counters and writes a new session id before the pc id is loaded or
		// created.
		setSessionID(sp);
		pcId = setPcID(sp);
		

		PackageManager manager = context.getPackageManager();
		ApplicationInfo info = context.getApplicationInfo();
		String appName = manager.getApplicationLabel(info).toString();
		// Resolution is width by height in pixels, e.g. 1080x1920.
		Integer width = (int) context.getResources().getDisplayMetrics().widthPixels;
		Integer height = (int) context.getResources().getDisplayMetrics().heightPixels;
		resolution=width+"x"+height;
		// Country and language come from the configuration locale, e.g. US and en, and pass
		// through the same sanitize step as the build fields.
		Locale locale = context.getResources().getConfiguration().locale;
		String country = locale.getCountry();
		String language = locale.getLanguage();
		this.country=sanitize(country);
		this.language=sanitize(language);
		boolean hasCoarsePermisstion = checkPermission("android.permission.ACCESS_COARSE_LOCATION", manager,
				info.packageName);
		boolean hasFinePermisstion = checkPermission("android.permission.ACCESS_FINE_LOCATION", manager,
				info.packageName);
		// 위치 정보 접근에 대한 퍼미션을 갖고 있으면.
		if (hasCoarsePermisstion || hasFinePermisstion) {
			LocationManager plm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

			String sprovider = plm.getBestProvider(criteria, true);
			// With no provider enabled there is none to ask.
			Location location = (sprovider == null) ? null : plm.getLastKnownLocation(sprovider);
			double longitude, latitude;
			if (location != null) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
			}

		}
		
		// WiseLogger.appendCookie stops taking entries once a tracker exists, so this copy holds
		// everything appended before startLogging and nothing after.
		if (WiseLogger.getCustomCookieList() != null) {
			ArrayList<CookieEntry> oCustomCookies = WiseLogger.getCustomCookieList();
			StringBuffer str = new StringBuffer();
			if (oCustomCookies != null) {
				// Entries are concatenated as k1=v1;k2=v2; with a trailing ';'.
				for (CookieEntry entry : oCustomCookies) {
					str.append(entry.toCookieString());
					str.append(";");
				}
			}
			customCookies = str.toString();
		}
	}

	/**
	 * Each field is URL-encoded, then the literal spaces of the fixed text become %20, e.g.
	 * "Mozilla/5.0%20(TorreVel;%20maker;%20...)".
	 */
	public String makeAgentPart() {
		String agentPart ;
		StringBuffer agentStr = new StringBuffer();
		agentStr.append("Mozilla/5.0 (TorreVel; ");
		agentStr.append(Strings.getEncodingString(manufacturer));
		agentStr.append("; ");
		agentStr.append(Strings.getEncodingString(model));
		agentStr.append("; Android ");
		
		agentStr.append(Strings.getEncodingString(osVersion));
		agentStr.append("; ");
		agentStr.append(Strings.getEncodingString(resolution));
		agentStr.append(")");

		agentPart = agentStr.toString();
		// The encoded fields hold no spaces, so only those of the fixed text are replaced here.
		agentPart = agentPart.replaceAll(" ", "%20");
		return agentPart;
	}

	/**
	 * Builds e.g. WL_PCID=123; WL_SESSION=456; WL_VC=3; WL_VI=2;k1=v1; and then turns every space,
	 * including those after each ';', into %20. Custom cookie values are appended as given, not
	 * URL-encoded.
	 */
	public String makeCookiePart() {
		StringBuffer cookieStr = new StringBuffer();

		cookieStr.append(pcidCookieName);
		cookieStr.append("=");
		cookieStr.append(pcId);
		cookieStr.append("; WL_SESSION=");
		cookieStr.append(sessionId);		
		cookieStr.append("; WL_VC=");
		cookieStr.append(visitCount);
		cookieStr.append("; WL_VI=");
		cookieStr.append(visitInterval);
		if (customCookies != null) {
			cookieStr.append(";");
			cookieStr.append(customCookies);
		}
		
		
		String cookiePart = cookieStr.toString();// 공백을 %20으로 치환
		cookiePart = cookiePart.replaceAll(" ", "%20");
		return cookiePart;
	}

	/**
	 * Same layout as makeCookiePart() but inserts the uid cookie, with its value URL-encoded,
	 * after WL_SESSION; the uid cookie name is the default or was encoded by the constructor.
	 */
	public String makeCookiePart(String uid) {

		StringBuffer cookieStr = new StringBuffer();

		cookieStr.append(pcidCookieName);
		cookieStr.append("=");
		cookieStr.append(pcId);
		cookieStr.append("; WL_SESSION=");
		cookieStr.append(sessionId);
		cookieStr.append("; ");
		cookieStr.append(uidCookieName);
		cookieStr.append("=");
		cookieStr.append(Strings.getEncodingString(uid));
		cookieStr.append("; WL_VC=");
		cookieStr.append(visitCount);
		cookieStr.append("; WL_VI=");
		cookieStr.append(visitInterval);
		if (customCookies != null) {
			cookieStr.append(";");
			cookieStr.append(customCookies);
		}
		String cookiePart = cookieStr.toString();// 공백을 %20으로 치환
		cookiePart = cookiePart.replaceAll(" ", "%20");
		return cookiePart;
	}

	public StringBuffer makeDefaultData(String acionName) throws UnsupportedEncodingException {
		return makeDefaultData(acionName, null,null);
	}
	
	public StringBuffer makeDefaultData(String acionName, String uid) throws UnsupportedEncodingException {
		return makeDefaultData(acionName, uid,null);
	}

	/**
	 * With no encoded pipe in any part the payload is ver=V%7Csid=S%7Cr=R%7Cc=C%7Ca=A; if any part
	 * holds %7C it starts with d=001 and every field is separated by the longer delimiter instead.
	 * A null or empty sid falls back to the constructor's sid.
	 */
	public StringBuffer makeDefaultData(String acionName, String uid,String sid) throws UnsupportedEncodingException {
		String reqPart = makeRequestPart(acionName);
		String agentPart = makeAgentPart();
		String cookiePart;
		// Only a non-null uid selects the cookie part that carries the uid cookie.
		if (uid == null)
			cookiePart = makeCookiePart();
		else
			cookiePart = makeCookiePart(uid);
		StringBuffer dataStr = new StringBuffer();
		boolean flag;
		String delimeter;

		// Checked after all three parts are built because the delimiter choice depends on their
		// encoded content.
		flag = Strings.hasPipeValue(reqPart, cookiePart, agentPart);

		if (flag) {
			delimeter = Strings.hasPipeDelimeter;// delimeter에 따라 변경
			dataStr.append("d=001");
			dataStr.append(delimeter);
			dataStr.append("ver=");
			dataStr.append(osVersion);// sanitize된 버전
		} else {
			delimeter = Strings.defaultDelimeter;// delimeter에 따라 변경
			dataStr.append("ver=" + osVersion);
		}
		dataStr.append(delimeter);
		dataStr.append("sid=");
		if(sid == null || sid .equals("")){
			dataStr.append(this.sid);	
		}else{
			dataStr.append(sid);
		}
		dataStr.append(delimeter);
		dataStr.append("r=");
		dataStr.append(reqPart);
		dataStr.append(delimeter);
		dataStr.append("c=");
		dataStr.append(cookiePart);
		dataStr.append(delimeter);
		dataStr.append("a=");
		dataStr.append(agentPart);

		return dataStr;
	}

	/**
	 * Appends ? or & depending on whether the action already has a query, adds the device
	 * parameters, then URL-encodes the whole string, so main/home becomes
	 * main%2Fhome%3Fwl_mo%3D... and its separators travel as one encoded value.
	 */
	public String makeRequestPart(String acionName) {
		String reqPart;
		StringBuffer reqStr = new StringBuffer();
		reqStr.append(acionName);
		if (acionName.indexOf('?') == -1)
			reqStr.append("?");
		else
			reqStr.append("&");

		reqStr.append("wl_mo=");
		reqStr.append(model);
		reqStr.append("&wl_ma=");
		reqStr.append(manufacturer);
		reqStr.append("&wl_sn=");
		reqStr.append("Android");
		reqStr.append("&wl_v=");
		reqStr.append(osVersion);
		reqStr.append("&wl_r=");
		reqStr.append(resolution);
		reqStr.append("&wl_l=");
		reqStr.append(language);
		reqStr.append("&wl_c=");
		reqStr.append(country);

		reqPart = Strings.getEncodingString(reqStr.toString());
		return reqPart;
	}

	/**
	 * Joins the current millisecond time with a 10-digit zero-padded random number seeded by that
	 * time, e.g. time 5000 and draw -42 give 50000000000042. Two calls in the same millisecond
	 * draw the same number and so return the same id.
	 */
	public String makeRandomID() {
		Long time = Calendar.getInstance().getTimeInMillis();
		Random r;
		r = new Random(time);
		Integer num = r.nextInt();

		// Negative draws are flipped so the padded number is written without a minus sign.
		if (num < 0)
			num *= (-1);

		return time + String.format("%010d", num);

	}

	/**
	 * Updates the session id and visit counters in the default preferences of the context stored
	 * at construction.
	 */
	public void startSession(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
		setSessionID(sp);
	}

	/**
	 * Returns the stored pc id, creating and committing a random one the first time, so it stays
	 * the same across sessions and restarts.
	 */
	public String setPcID(SharedPreferences sp) {
		String pcid = getSharedID(sp, "wl_pcid");
		if (pcid == null) {
			pcid = makeRandomID();
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("wl_pcid", pcid);			
			edit.commit();
		}
		return pcid;
	}

	/**
	 * Each call replaces the session id and the stored start time. With no earlier session the
	 * count starts at 1 and the interval at 0; otherwise the count rises by one up to 100000 and
	 * the interval is whole days since the previous start, e.g. 90,000,000 ms elapsed gives 1,
	 * capped at 1095.
	 */
	public void setSessionID(SharedPreferences sp) {
		SharedPreferences.Editor edit = sp.edit();
		Calendar currentCal = Calendar.getInstance();

		String sessionId = getSharedID(sp, "wl_sessionid");
		if (sessionId == null) {		
			edit.putInt("wl_visitinterval", 1);
			edit.putInt("wl_visitcount", 1);
			visitCount=1;
			visitInterval=0;

		} else {
			
			visitCount = sp.getInt("wl_visitcount", 0);		
			visitCount++;
			visitCount=Math.min(visitCount, 100000);
			edit.putInt("wl_visitcount", visitCount);		
			
			Long startPageTimeStamp = sp.getLong("wl_starttime", 0);
			visitInterval = (int) ((currentCal.getTimeInMillis() - startPageTimeStamp) / 1000 / 60 / 60 / 24);
			visitInterval = Math.min(visitInterval, 1095);		
			
		}
		sessionId = makeRandomID();
		// Written after the interval is computed, so the next call measures from this session's
		// start.
		edit.putLong("wl_starttime", currentCal.getTimeInMillis());
		edit.putString("wl_sessionid", sessionId);
		edit.commit();
		this.sessionId = sessionId;
	}

	/**
	 * The context and sid must be set before init, which returns early on a null context.
	 */
	public SessionTracker(Context context, String sid) throws UnsupportedEncodingException {

		this.context = context;
		this.sid = sid;
		init();
	}

	/*
	 * if custom pcid, uid name is assigned
	 */
	public SessionTracker(Context context, String sid, String pcIdCookie, String uidCookie)
			throws UnsupportedEncodingException {

		this.context = context;
		this.sid = sid;
		// init custom pcidcookie name
		try {
			// A null or blank custom name keeps the default WL_PCID or WL_UID; any other name is
			// URL-encoded before it is placed in cookies.
			if (!(pcIdCookie == null || pcIdCookie.trim().equals(""))) {
				this.pcidCookieName = URLEncoder.encode(pcIdCookie, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			throw e;
		}
		// init custom uidcookie name
		try {
			if (!(uidCookie == null || uidCookie.trim().equals(""))) {
				this.uidCookieName = URLEncoder.encode(uidCookie, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			throw e;
		}
		init();
	}

}
