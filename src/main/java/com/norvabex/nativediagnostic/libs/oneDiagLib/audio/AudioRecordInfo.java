/*
 * Carries the settings for one audio recording (output path, duration limit, optional size limit
 * and a microphone selector) and flattens them into a Parcel and back.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioRecordInfo implements Parcelable {

    public String filePath;

    /**
     * Passed to MediaRecorder.setMaxDuration, which takes milliseconds, so the default is 10
     * seconds.
     */
    public int maxDuration = 10000;

    /**
     * The value -1 means no size limit; the recorder then skips setMaxFileSize.
     */
    public long maxFileSize = -1;

    public int micNumber;

    public static final Parcelable.Creator<AudioRecordInfo> CREATOR = new Parcelable.Creator<AudioRecordInfo>() {
        @Override
        public AudioRecordInfo createFromParcel(Parcel parcel) {
            return new AudioRecordInfo(parcel);
        }

        @Override
        public AudioRecordInfo[] newArray(int i) {
            return new AudioRecordInfo[i];
        }
    };

    public AudioRecordInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other corrupts every later field.
     */
    protected AudioRecordInfo(Parcel parcel) {
        this.filePath = parcel.readString();
        this.maxDuration = parcel.readInt();
        this.maxFileSize = parcel.readLong();
        this.micNumber = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(filePath);
        parcel.writeInt(maxDuration);
        parcel.writeLong(maxFileSize);
        parcel.writeInt(micNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
