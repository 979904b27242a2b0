/*
 * Reads an entire app asset into a UTF-8 string. On any IOException it logs the message and
 * returns an empty string.
 */
package nlogger.util;

import android.content.Context;

import nlogger.net.Logger;

import java.io.IOException;
import java.io.InputStream;

public class AssetReader {
  public static String getFile(Context context, String filename) {
    String contents = "";

    try {
      InputStream is = context.getAssets().open(filename);
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      contents = new String(buffer, "UTF-8");
    } catch (IOException e) {
      Logger.debug(e.getMessage());
    }

    return contents;
  }
}
