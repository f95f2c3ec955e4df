/*
 * Describes where a value sits in shared memory without holding the region itself. The region can
 * be looked up by shareMemId through ShareMemoryPool.find, and offset and length give the byte
 * span: offset 64 with length 12 covers bytes 64 to 75.
 */
package com.xiaomi.taiyi.sdk.transfer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stands in an AIBody for a value that was moved into shared memory: the region's id, where the
 * value lies in it, and its type (the writer selector of ShareMemoryByteBufferFunction).
 */
public final class ShareMemoryFrame implements Parcelable {
    public final String key;
    public final int shareMemId;
    public final int offset;
    public final int length;
    public final int type;

    public ShareMemoryFrame(String key, int shareMemId, int offset, int length, int type) {
        this.key = key;
        this.shareMemId = shareMemId;
        this.offset = offset;
        this.length = length;
        this.type = type;
    }

    private ShareMemoryFrame(Parcel in) {
        // Java evaluates the arguments left to right, so the fields are read in the same order
        // that writeToParcel writes them.
        this(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    public static final Creator<ShareMemoryFrame> CREATOR = new Creator<ShareMemoryFrame>() {
        @Override
        public ShareMemoryFrame createFromParcel(Parcel in) {
            return new ShareMemoryFrame(in);
        }

        @Override
        public ShareMemoryFrame[] newArray(int size) {
            return new ShareMemoryFrame[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because unlike ShareMemoryHolder a frame carries only a string and numbers, no
        // file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(shareMemId);
        dest.writeInt(offset);
        dest.writeInt(length);
        dest.writeInt(type);
    }

    @Override
    public String toString() {
        return "Frame(" + key + ", " + shareMemId + ", " + offset + ", " + length + ", " + type + ")";
    }
}
