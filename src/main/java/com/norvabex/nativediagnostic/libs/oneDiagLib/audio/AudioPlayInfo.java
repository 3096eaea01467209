/*
 * Carries the playback settings for an audio test between components as a Parcelable. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them: the source-list
 * count, each list URI as a string, the single source as a parcelable, three booleans as 0/1 ints,
 * then right and left volume. Any change to one side must be mirrored on the other, or every later
 * field is read from the wrong position.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio information to play audio for an Audio test
 */
public class AudioPlayInfo implements Parcelable {

    /**
     * Denotes the Right Channel volume for Audio
     */
    public float rightVolume = 1.0f;
    /**
     * Denotes the Left Channel volume for Audio
     */
    public float leftVolume = 1.0f;
    /**
     * Specify whether it should play using the Loudspeaker
     */
    public boolean enableSpeaker;
    /**
     * Required for Audio playback by {@link AudioPlayer}
     */
    public Uri audioSource;

    public Uri[] audioSourceList;

    public boolean enableRinger;

    public boolean isAudioAdvanceTest;

    public AudioPlayInfo() {

    }

    protected AudioPlayInfo(Parcel in) {
        Uri.Builder builder = new Uri.Builder();
        int length = in.readInt();
        // A negative count gives an empty array, and the loop below then does not run.
        audioSourceList = new Uri[Math.max(length, 0)];
        for (int i = 0; i < length; i++) {
            Uri uri = Uri.parse(in.readString());
            audioSourceList[i] = uri;
        }

        audioSource = in.readParcelable(getClass().getClassLoader());
        enableSpeaker = in.readInt() == 1;
        enableRinger = in.readInt() == 1;
        isAudioAdvanceTest = in.readInt() == 1;
        rightVolume = in.readFloat();
        leftVolume = in.readFloat();
    }

    public static final Creator<AudioPlayInfo> CREATOR =
            new Creator<AudioPlayInfo>() {
                @Override
                public AudioPlayInfo createFromParcel(Parcel in) {
                    return new AudioPlayInfo(in);
                }

                @Override
                public AudioPlayInfo[] newArray(int size) {
                    return new AudioPlayInfo[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // audioSourceList is dereferenced here, so it must be set, even if only to an empty array,
        // before the object is parcelled, and each entry must be non-null for toString.
        dest.writeInt(audioSourceList.length);
        for (int i = 0; i < audioSourceList.length; i++) {
            dest.writeString(audioSourceList[i].toString());
        }
        dest.writeParcelable(audioSource, flags);
        dest.writeInt(enableSpeaker ? 1 : 0);
        dest.writeInt(enableRinger ? 1 : 0);
        dest.writeInt(isAudioAdvanceTest ? 1 : 0);
        dest.writeFloat(rightVolume);
        dest.writeFloat(leftVolume);
    }
}
