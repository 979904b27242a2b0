/*
 * Checks an action name and carries it, with an optional uid cookie value and sid override, until
 * the logging thread asks for its payload. makeRequest passes these to
 * SessionTracker.makeDefaultData and returns null when encoding fails or the result is empty.
 */
package torrevel.track;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public class LogRequest {
	private String actionName;
	private String cookieValue;
	private String sessionId;

	public LogRequest(Context context,String actionName) throws TrackException{
		this(context,actionName, null,null);
	}

	public LogRequest(Context context,String actionName, String cookieValue) throws TrackException{
		this(context,actionName, cookieValue,null);
	}

	public LogRequest(Context context,String actionName, String cookieValue,String sessionId) throws TrackException{
		if (!isValidAction(actionName))
			throw new TrackException("ActionName Fault!!!");
		this.actionName = actionName;
		// A non-null cookieValue is later used as the uid cookie of the payload.
		this.cookieValue = cookieValue;
		this.sessionId=sessionId;
	}

	/**
	 * An action is valid only if it contains a '/' and has no whitespace or '|', e.g. main/home
	 * passes while main and main home/x fail.
	 */
	private boolean isValidAction(String action) {
		boolean flag = true;
		int index = action.indexOf('/');
		if (index == -1)
			return false;
		for (int i = 0; i < action.length(); i++) {
			Character c = action.charAt(i);
			if (Character.isWhitespace(c) || c == '|') {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * An UnsupportedEncodingException is printed and turned into a null return, so the caller
	 * sends nothing for this request.
	 */
	public String makeRequest(SessionTracker tracker) {
		StringBuffer reqStr = null;
		try {
			reqStr = tracker.makeDefaultData(actionName, cookieValue,sessionId);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if(reqStr!=null && reqStr.length() !=0)
			return reqStr.toString();
		else 
			return null;
	}

}
