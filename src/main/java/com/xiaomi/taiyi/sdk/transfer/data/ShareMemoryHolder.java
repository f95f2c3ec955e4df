/*
 * Wraps one SharedMemory region, mapping it lazily and closing it at most once, and parcels its
 * file descriptor so another process can reach the same bytes. Callers touch the bytes only
 * through use, which hands out a fresh view. Inside that view the static put and get helpers write
 * or read a single value or array.
 */
package com.xiaomi.taiyi.sdk.transfer.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SharedMemory;
import android.system.ErrnoException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.functions.Function1;

/**
 * One shared memory region of a ShareMemoryPool: its id, size, and whether it is free for a new
 * value. The static put and get helpers write a value at a buffer's position, giving the bytes
 * written, and read one back from an offset.
 */
public final class ShareMemoryHolder implements Parcelable {
    public final int id;
    public final int size;
    private final SharedMemory memory;
    private ByteBuffer mapped;
    private boolean closed;
    /**
     * ShareMemoryPool sets this false in obtain and true in free, under the pool's lock rather
     * than this object's. It is volatile so that other threads see those writes.
     */
    volatile boolean available = true;

    /**
     * SharedMemory.create throws ErrnoException when the system cannot make the region, and
     * ShareMemoryPool.obtain catches that and gives null.
     */
    ShareMemoryHolder(int id, int size) throws ErrnoException {
        this.id = id;
        this.size = size;
        this.memory = SharedMemory.create("taiyi_shm_" + id, size);
    }

    /**
     * Reads id, size and the region in the order that writeToParcel writes them. The region
     * arrives unmapped, so the receiving side maps it on its first use.
     */
    private ShareMemoryHolder(Parcel in) {
        this.id = in.readInt();
        this.size = in.readInt();
        this.memory = in.readParcelable(SharedMemory.class.getClassLoader(), SharedMemory.class);
    }

    public static final Creator<ShareMemoryHolder> CREATOR = new Creator<ShareMemoryHolder>() {
        @Override
        public ShareMemoryHolder createFromParcel(Parcel in) {
            return new ShareMemoryHolder(in);
        }

        @Override
        public ShareMemoryHolder[] newArray(int size) {
            return new ShareMemoryHolder[size];
        }
    };

    public boolean isClosed() {
        // A holder parceled without a region counts as closed, so use refuses it and the pool
        // skips it.
        return closed || memory == null;
    }

    /** Runs op on a view of the whole region positioned at 0, mapping the region on first use. */
    public synchronized <R> R use(Function1<ByteBuffer, R> op) throws ErrnoException {
        if (isClosed()) throw new IllegalStateException("shared memory " + id + " closed");
        // Mapping under the lock keeps two threads from mapping the same region twice.
        if (mapped == null) mapped = memory.mapReadWrite();
        // The duplicate shares the bytes but has its own position and limit, so nothing op moves
        // carries over into mapped or into the next caller's view.
        ByteBuffer view = mapped.duplicate();
        view.position(0);
        return op.invoke(view);
    }

    /** Drops this side's mapping; the region is mapped again when next used. */
    public synchronized void unmap() {
        if (mapped != null) {
            SharedMemory.unmap(mapped);
            mapped = null;
        }
    }

    /** Drops the mapping and the region itself. */
    public synchronized void close() {
        // The mapping is dropped first, and the closed check keeps memory.close from running on a
        // second call.
        unmap();
        if (memory != null && !closed) memory.close();
        closed = true;
    }

    @Override
    public int describeContents() {
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: id, then size, then the region.
        dest.writeInt(id);
        dest.writeInt(size);
        dest.writeParcelable(memory, flags);
    }

    @Override
    public String toString() {
        return "Shm(" + id + ", " + size + (available ? ", free)" : ", used)");
    }

    /**
     * Each put writes at the buffer's position, moves the position past the value and returns the
     * byte count boxed as an Object. For example, true writes byte 1 and gives 1. A value of the
     * wrong type throws ClassCastException.
     */
    public static Object putBoolean(Object value, ByteBuffer buffer) {
        buffer.put((byte) (((Boolean) value) ? 1 : 0));
        return 1;
    }

    public static Object putByte(Object value, ByteBuffer buffer) {
        buffer.put((Byte) value);
        return 1;
    }

    public static Object putShort(Object value, ByteBuffer buffer) {
        buffer.putShort((Short) value);
        return 2;
    }

    public static Object putChar(Object value, ByteBuffer buffer) {
        buffer.putChar((Character) value);
        return 2;
    }

    public static Object putInt(Object value, ByteBuffer buffer) {
        buffer.putInt((Integer) value);
        return 4;
    }

    public static Object putLong(Object value, ByteBuffer buffer) {
        buffer.putLong((Long) value);
        return 8;
    }

    public static Object putFloat(Object value, ByteBuffer buffer) {
        buffer.putFloat((Float) value);
        return 4;
    }

    public static Object putDouble(Object value, ByteBuffer buffer) {
        buffer.putDouble((Double) value);
        return 8;
    }

    /**
     * The count is of UTF-8 bytes, not chars: "héllo" writes 6 bytes, since é takes two.
     */
    public static Object putString(Object value, ByteBuffer buffer) {
        byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
        buffer.put(bytes);
        return bytes.length;
    }

    public static Object putByteArray(Object value, ByteBuffer buffer) {
        byte[] bytes = (byte[]) value;
        buffer.put(bytes);
        return bytes.length;
    }

    public static Object putIntArray(Object value, ByteBuffer buffer) {
        int[] ints = (int[]) value;
        // The int view starts at the buffer's position but keeps a position of its own, so the
        // next line moves the outer position on by hand. For 3 ints that is 12 bytes, which is
        // also the value returned.
        buffer.asIntBuffer().put(ints);
        buffer.position(buffer.position() + ints.length * 4);
        return ints.length * 4;
    }

    public static Object putFloatArray(Object value, ByteBuffer buffer) {
        float[] floats = (float[]) value;
        buffer.asFloatBuffer().put(floats);
        buffer.position(buffer.position() + floats.length * 4);
        return floats.length * 4;
    }

    /**
     * The scalar gets read at an absolute offset and leave the buffer's position unchanged. Any
     * nonzero byte reads as true.
     */
    public static Object getBoolean(int offset, ByteBuffer buffer) {
        return buffer.get(offset) != 0;
    }

    public static Object getByte(int offset, ByteBuffer buffer) {
        return buffer.get(offset);
    }

    public static Object getShort(int offset, ByteBuffer buffer) {
        return buffer.getShort(offset);
    }

    public static Object getInt(int offset, ByteBuffer buffer) {
        return buffer.getInt(offset);
    }

    public static Object getLong(int offset, ByteBuffer buffer) {
        return buffer.getLong(offset);
    }

    public static Object getFloat(int offset, ByteBuffer buffer) {
        return buffer.getFloat(offset);
    }

    public static Object getByteArray(int offset, int length, ByteBuffer buffer) {
        byte[] bytes = new byte[length];
        buffer.position(offset);
        buffer.get(bytes);
        return bytes;
    }

    public static Object getString(int offset, int length, ByteBuffer buffer) {
        return new String((byte[]) getByteArray(offset, length, buffer), StandardCharsets.UTF_8);
    }

    public static Object getIntArray(int offset, int length, ByteBuffer buffer) {
        // length is a byte count: offset 8 with length 12 gives 3 ints from bytes 8 to 19. When
        // length is not a multiple of 4, the trailing bytes are not read.
        int[] ints = new int[length / 4];
        buffer.position(offset);
        buffer.asIntBuffer().get(ints);
        return ints;
    }

    public static Object getLongArray(int offset, int length, ByteBuffer buffer) {
        long[] longs = new long[length / 8];
        buffer.position(offset);
        buffer.asLongBuffer().get(longs);
        return longs;
    }

    public static Object getFloatArray(int offset, int length, ByteBuffer buffer) {
        float[] floats = new float[length / 4];
        buffer.position(offset);
        buffer.asFloatBuffer().get(floats);
        return floats;
    }

    public static Object getDoubleArray(int offset, int length, ByteBuffer buffer) {
        double[] doubles = new double[length / 8];
        buffer.position(offset);
        buffer.asDoubleBuffer().get(doubles);
        return doubles;
    }
}
