/*
 * Loads logging settings from a JSON string, or from the nlogger.json asset when the string is
 * null, and exposes them through getters. Errors are logged, never thrown, so a caller can receive
 * a config whose string fields are null.
 */
package com.zenrerix.nlogger.service;

import android.content.Context;

import org.json.JSONObject;

import nlogger.net.Logger;
import nlogger.util.AssetReader;

public class NLoggerConfig {

	private String  serviceId;
	private String  httpLoggingUrl;
	private String  httpsLoggingUrl;
	private String  host;
	private String  pcidKey;
	private String  uidKey;
	/**
	 * Neither value is read from the JSON, so auto logging stays off and the queue limit stays
	 * 100.
	 */
	private boolean autoLogging   = false;
	private int	    limitLogQueue = 100;

	public NLoggerConfig(Context context, String nloggerJsonString) {
		try {
			// The outer catch handles a missing asset or malformed JSON; in that case every string
			// field stays null.
			JSONObject nloggerJson = new JSONObject(nloggerJsonString == null ? AssetReader.getFile(context, "nlogger.json") : nloggerJsonString);
			try {
				// getString throws on the first missing key. That key and all later ones stay
				// null, while earlier ones keep their values; for example, a missing nth_host
				// leaves host, pcidKey and uidKey null.
				serviceId = nloggerJson.getString("nth_service_id");
				httpLoggingUrl = nloggerJson.getString("nth_logging_url_base_http");
				httpsLoggingUrl = nloggerJson.getString("nth_logging_url_base_https");
				host = nloggerJson.getString("nth_host");
				pcidKey = nloggerJson.getString("nth_pcid");
				uidKey = nloggerJson.getString("nth_uid");
			} catch (Exception e) {
				Logger.error("nlogger.json 파일을 읽는중 오류가 발생하였습니다. 누락된 설정이 없는지 확인해주시기 바랍니다.");
			}
		} catch (Exception e) {
			Logger.error("nlogger.json 파일을 찾을 수 없습니다.");
		}
	}

	public String getHost() {
		return host;
	}

	public int getLimitLogQueue() {
		return limitLogQueue;
	}

	/**
	 * true selects the HTTPS base URL, false the HTTP one.
	 */
	public String getLoggingUrl(boolean isSecure) {
		return isSecure ? httpsLoggingUrl : httpLoggingUrl;
	}

	public String getPcidKey() {
		return pcidKey;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getUidKey() {
		return uidKey;
	}

	public boolean isAutoLogging() {
		return autoLogging;
	}
}
