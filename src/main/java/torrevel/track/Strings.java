/*
 * URL-encoding helpers and the delimiters that separate the fields of a tracking payload.
 */
package torrevel.track;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Strings {
	/**
	 * %7C is the URL-encoded form of '|'.
	 */
	public final static String defaultDelimeter="%7C";
	public final static String hasPipeDelimeter="%7C%0B";

	/**
	 * Returns the UTF-8 URL-encoded form, with spaces as '+', or the input unchanged if encoding
	 * fails.
	 */
	public static String getEncodingString(String before){
		String encodingStr = before;
		try {
			encodingStr = URLEncoder.encode(encodingStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}
		return encodingStr;
	}

	/**
	 * True when any argument contains an encoded pipe in either letter case.
	 */
	public static Boolean hasPipeValue(String... strings){
		String pipe_uppercase="%7C";
		String pipe_lowercase="%7c";
		for(String str : strings){
			if(str.indexOf(pipe_uppercase)!=-1 || str.indexOf(pipe_lowercase)!=-1)
				return true;
		}
		return false;
	}
	
	/**
	 * Strings holding only whitespace count as empty.
	 */
	public static boolean isNullOrEmpty(String key){
		if(key==null)
			return true;
		return key.trim().compareTo("")==0;
	}
}
