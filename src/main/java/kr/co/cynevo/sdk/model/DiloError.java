/*
 * An error value the SDK reports, carrying a type string, a numeric code and two text fields,
 * usable both as a thrown Exception and as a Parcelable. The codes fall in groups: 1001 for too
 * many requests, 3001 to 3011 for each missing required request parameter, and 5001 for media
 * errors.
 */
package kr.co.cynevo.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DiloError extends Exception implements Parcelable {

    public static final int CODE_TOO_MANY_REQUEST = 1001;

    public static final int CODE_MEDIA_ERROR = 5001;

    public static final int CODE_MISSING_REQUIRED_PARAM_BUNDLE_ID = 3001;
    public static final int CODE_MISSING_REQUIRED_PARAM_EPI_CODE = 3002;
    public static final int CODE_MISSING_REQUIRED_PARAM_PRODUCT_TYPE = 3003;
    public static final int CODE_MISSING_REQUIRED_PARAM_FILL_TYPE = 3004;
    public static final int CODE_MISSING_REQUIRED_PARAM_AD_POSITION_TYPE = 3005;
    public static final int CODE_MISSING_REQUIRED_PARAM_ICON_RESOURCE_ID = 3006;
    public static final int CODE_MISSING_REQUIRED_PARAM_DURATION = 3007;
    public static final int CODE_MISSING_REQUIRED_PARAM_CHANNEL_NAME = 3008;
    public static final int CODE_MISSING_REQUIRED_PARAM_EPISODE_NAME = 3009;
    public static final int CODE_MISSING_REQUIRED_PARAM_CREATOR_NAME = 3010;
    public static final int CODE_MISSING_REQUIRED_PARAM_CREATOR_ID = 3011;

    public static final String TYPE_REQUEST = "REQUEST";
    public static final String TYPE_NETWORK = "NETWORK";
    public static final String TYPE_MEDIA = "MEDIA";

    public String type;
    public int code;
    public String error;
    public String detail;

    /**
     * Nothing is passed to the Exception constructor, so getMessage() returns null. The readable
     * form comes from toString instead, for example DiloError { Type: REQUEST, Code: 3001, Error:
     * ..., Detail: ... }.
     */
    public DiloError(String type, int code, String error, String detail) {
        this.type = type;
        this.code = code;
        this.error = error;
        this.detail = detail;
    }

    @Override
    public String toString() {
        return String.format(
            "DiloError { Type: %s, Code: %d, Error: %s, Detail: %s }"
            , this.type, this.code, this.error, this.detail
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these four fields cross the Parcel, in the same order the Parcel constructor reads
        // them. The stack trace and cause from Exception are not written, so a rebuilt error gets
        // a fresh stack trace from where it was recreated.
        dest.writeString(this.type);
        dest.writeInt(this.code);
        dest.writeString(this.error);
        dest.writeString(this.detail);
    }

    protected DiloError(Parcel in) {
        this.type = in.readString();
        this.code = in.readInt();
        this.error = in.readString();
        this.detail = in.readString();
    }

    public static final Creator<DiloError> CREATOR = new Creator<DiloError>() {
        @Override
        public DiloError createFromParcel(Parcel source) {
            return new DiloError(source);
        }

        @Override
        public DiloError[] newArray(int size) {
            return new DiloError[size];
        }
    };
}
