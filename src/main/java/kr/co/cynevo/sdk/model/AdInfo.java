/*
 * Holds a plain, mutable description of one ad that can pass between components as a Parcelable,
 * filled field by field through AdInfoBuilder. writeToParcel and the Parcel constructor must
 * handle the fields in the same order. Android uses CREATOR to rebuild instances.
 */
package kr.co.cynevo.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AdInfo implements Parcelable {
    public String type;
    public String advertiserName;
    public String title;

    public int currentOffset;
    public int totalCount;

    public boolean hasCompanion;

    public long duration;
    public long skipOffset;

    public AdInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.advertiserName);
        dest.writeString(this.title);
        // totalCount goes before currentOffset, unlike the field order above. The Parcel
        // constructor reads in this same order, and changing either side alone would silently swap
        // the two values.
        dest.writeInt(this.totalCount);
        dest.writeInt(this.currentOffset);
        dest.writeLong(this.duration);
        dest.writeLong(this.skipOffset);
        // The flag travels as one byte: 1 for true and 0 for false. The reader takes any nonzero
        // byte as true.
        dest.writeByte(this.hasCompanion ? (byte) 1 : (byte) 0);
    }

    protected AdInfo(Parcel in) {
        this.type = in.readString();
        this.advertiserName = in.readString();
        this.title = in.readString();
        this.totalCount = in.readInt();
        this.currentOffset = in.readInt();
        this.duration = in.readLong();
        this.skipOffset = in.readLong();
        this.hasCompanion = in.readByte() != 0;
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel source) {
            return new AdInfo(source);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };

    /**
     * Each setter writes straight into the single AdInfo made in the constructor, and build
     * returns that same object. Calling build twice therefore gives one shared instance, and later
     * setter calls change an AdInfo already handed out.
     */
    public static class AdInfoBuilder {
        private final AdInfo info;

        public AdInfoBuilder() {
            this.info = new AdInfo();
        }

        public AdInfoBuilder advertiserName(String advertiserName) {
            this.info.advertiserName = advertiserName;
            return this;
        }

        public AdInfoBuilder title(String title) {
            this.info.title = title;
            return this;
        }

        public AdInfoBuilder type(String type) {
            this.info.type = type;
            return this;
        }

        public AdInfoBuilder currentOffset(int currentOffset) {
            this.info.currentOffset = currentOffset;
            return this;
        }

        public AdInfoBuilder totalCount(int totalCount) {
            this.info.totalCount = totalCount;
            return this;
        }

        public AdInfoBuilder duration(long duration) {
            this.info.duration = duration;
            return this;
        }

        public AdInfoBuilder skipOffset(long skipOffset) {
            this.info.skipOffset = skipOffset;
            return this;
        }

        public AdInfoBuilder hasCompanion(boolean hasCompanion) {
            this.info.hasCompanion = hasCompanion;
            return this;
        }

        public AdInfo build() { return this.info; }
    }
}
