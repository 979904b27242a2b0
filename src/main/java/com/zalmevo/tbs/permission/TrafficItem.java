/*
 * Read-only holder whose fields Gson fills through reflection, which is why it has no setters or
 * constructor.
 */
package com.zalmevo.tbs.permission;

/**
 * One traffic area of the CEE001S reply, read by Gson. toString() is the spinner label.
 */
public class TrafficItem {
    private String trfName;
    private String trfBgImg;

    public String getTrfName() {
        return trfName;
    }

    public String getTrfBgImg() {
        return trfBgImg;
    }

    @Override
    public String toString() {
        // Null when the reply had no trfName, since Gson leaves missing fields unset.
        return trfName;
    }
}
