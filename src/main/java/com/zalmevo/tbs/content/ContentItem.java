/*
 * Implements Parcelable with no fields: writeToParcel writes nothing and CREATOR builds a fresh
 * instance on read. Any ContentItem passed through an extra therefore arrives as a new, empty
 * object.
 */
package com.zalmevo.tbs.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The content that an ad plays before. It is handed on between screens in the "item" extra and
 * carries no data of its own.
 */
public class ContentItem implements Parcelable {
    public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel(Parcel in) {
            return new ContentItem();
        }

        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
