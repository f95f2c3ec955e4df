package com.xiaomi.taiyi.sdk.transfer.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;

import com.xiaomi.taiyi.sdk.base.utils.SdkLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared memory regions of one client. The client makes the pool; a bound service gets a
 * copy of it (the regions travel as file descriptors), and the two sides keep each other's copy
 * up to date with add and free. At most capacity regions are made; each is at least 64 KiB.
 */
public final class ShareMemoryPool implements Parcelable {
    private static final String TAG = "ShareMemoryPool";
    private static final int MIN_REGION_SIZE = 64 * 1024;
    private static final AtomicInteger SEQUENCE = new AtomicInteger(0);

    public final String id;
    public final int capacity;
    private final ArrayList<ShareMemoryHolder> holders = new ArrayList<>();

    public ShareMemoryPool(String id, int capacity) {
        this.id = id;
        this.capacity = capacity;
    }

    private ShareMemoryPool(Parcel in) {
        this.id = in.readString();
        this.capacity = in.readInt();
        in.readTypedList(holders, ShareMemoryHolder.CREATOR);
    }

    public static final Creator<ShareMemoryPool> CREATOR = new Creator<ShareMemoryPool>() {
        @Override
        public ShareMemoryPool createFromParcel(Parcel in) {
            return new ShareMemoryPool(in);
        }

        @Override
        public ShareMemoryPool[] newArray(int size) {
            return new ShareMemoryPool[size];
        }
    };

    /**
     * A free region of at least size bytes, now marked used: an existing one, else a new one while
     * the pool is below its capacity. Null when there is none.
     */
    public synchronized ShareMemoryHolder obtain(int size) {
        for (ShareMemoryHolder holder : holders) {
            if (holder.available && !holder.isClosed() && holder.size >= size) {
                holder.available = false;
                return holder;
            }
        }
        holders.removeIf(ShareMemoryHolder::isClosed);
        if (holders.size() >= capacity) return null;
        // Ids carry the pid so that regions made in two processes do not clash.
        int shmId = ((Process.myPid() & 0xFFFF) << 15) | (SEQUENCE.incrementAndGet() & 0x7FFF);
        try {
            ShareMemoryHolder holder = new ShareMemoryHolder(shmId, Math.max(size, MIN_REGION_SIZE));
            holder.available = false;
            holders.add(holder);
            return holder;
        } catch (Throwable t) {
            SdkLog.e(TAG, "obtain " + size + " failed. " + t.getMessage());
            return null;
        }
    }

    public synchronized ShareMemoryHolder find(int shmId) {
        for (ShareMemoryHolder holder : holders) {
            if (holder.id == shmId && !holder.isClosed()) return holder;
        }
        return null;
    }

    /** Marks the given regions free again and gives how many regions are free now. */
    public synchronized int free(List<Integer> shmIds) {
        int availables = 0;
        for (ShareMemoryHolder holder : holders) {
            if (shmIds != null && shmIds.contains(holder.id)) holder.available = true;
            if (holder.available) availables++;
        }
        return availables;
    }

    /** Takes in the regions that this pool does not hold yet. */
    public synchronized void add(List<ShareMemoryHolder> others) {
        if (others == null) return;
        for (ShareMemoryHolder other : others) {
            if (other != null && !other.isClosed() && find(other.id) == null) holders.add(other);
        }
    }

    public synchronized List<ShareMemoryHolder> all() {
        return new ArrayList<>(holders);
    }

    /** Drops this side's mappings; the regions stay in the pool. */
    public synchronized void close() {
        for (ShareMemoryHolder holder : holders) holder.unmap();
    }

    /** Closes every region and empties the pool. */
    public synchronized void closeAndClear() {
        for (ShareMemoryHolder holder : holders) holder.close();
        holders.clear();
    }

    @Override
    public int describeContents() {
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(capacity);
        dest.writeTypedList(holders);
    }

    @Override
    public synchronized String toString() {
        return "ShareMemoryPool(" + id + ", " + holders + ")";
    }
}
