/*
 * A snapshot of playback position that can be sent between components as a Parcelable.
 * NotificationHelper.updateProgress divides seconds by duration to fill its progress bar, so both
 * must use the same unit.
 */
package kr.co.cynevo.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaybackProgress implements Parcelable {
    public int current;
    public int total;
    public double seconds;
    public double duration;

    private PlaybackProgress() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (current, total, seconds, duration) must match the Parcel constructor,
        // which reads the fields back in that same sequence.
        dest.writeInt(this.current);
        dest.writeInt(this.total);
        dest.writeDouble(this.seconds);
        dest.writeDouble(this.duration);
    }

    public PlaybackProgress(int current, int total, double seconds, double duration) {
        this.current = current;
        this.total = total;
        this.seconds = seconds;
        this.duration = duration;
    }

    protected PlaybackProgress(Parcel in) {
        this.current = in.readInt();
        this.total = in.readInt();
        this.seconds = in.readDouble();
        this.duration = in.readDouble();
    }

    public static final Parcelable.Creator<PlaybackProgress> CREATOR = new Parcelable.Creator<PlaybackProgress>() {
        @Override
        public PlaybackProgress createFromParcel(Parcel source) {
            return new PlaybackProgress(source);
        }

        @Override
        public PlaybackProgress[] newArray(int size) {
            return new PlaybackProgress[size];
        }
    };
}
