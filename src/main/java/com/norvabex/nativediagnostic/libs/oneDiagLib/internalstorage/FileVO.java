/*
 * Holds one file's name, path, size, checksum, modification time, deletable flag, selected flag
 * and group id. writeToParcel and the Parcel constructor must keep the same field order: name,
 * path, selected as one byte, length, group id. Checksum, lastModifiedTime and deletable are not
 * written, so a copy read back has null, 0 and false for them.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage;

import android.os.Parcel;

public class FileVO {

    //file's last modified time.
    private long lastModifiedTime;
    //file's name
    private String displayName;
    //file's path
    private String filePath;
    //flag to indicate user selected this file for action
    private boolean selected;
    //file's length
    private long length;
    // checksum of the file
    private transient byte[] checksum = null;
    /**
     * Has no setter: only the six-argument constructor sets it, and any other construction leaves
     * it false.
     */
    private boolean deletable;
    private int groupId;

    // File value objects for file's in Android device.
    public FileVO() {
    }

    //we can create file details only for file or folder.
    //Hence constructor has name and path
    public FileVO(String name, String filePath) {
        this.displayName = name;
        this.filePath = filePath;
    }

    /**
     * Leaves selected false and groupId 0; callers set them afterwards through their setters.
     */
    public FileVO(String name, String filePath, long len, byte[] checksum, long lastModifiedTime, boolean deletable) {
        this.displayName = name;
        this.filePath = filePath;
        this.length = len;
        this.checksum = checksum;
        this.lastModifiedTime = lastModifiedTime;
        this.deletable = deletable;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }


    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
    /**
     * Reads in exactly the order writeToParcel writes, and reordering either side shifts every
     * later value. Selected is true only for the byte 1.
     */
    public FileVO(Parcel in) {
        displayName = in.readString();
        filePath = in.readString();
        selected = in.readByte() == 1;
        length = in.readLong();
        groupId = in.readInt();

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(filePath);
        // Encodes selected as 1 or 0, matching the comparison with 1 in the Parcel constructor.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeLong(length);
        dest.writeInt(groupId);
    }
}
