package com.xiaomi.taiyi.sdk.transfer.data;

import android.os.IBinder;
import android.os.Parcel;

import com.xiaomi.taiyi.sdk.base.utils.SdkLog;
import com.xiaomi.taiyi.sdk.transfer.core.IAICallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

/**
 * The payload of a request or response. When a memory pool is set and sharing is not turned off
 * (setShareMemoryState false, for a call that stays in the process), distribute moves large arrays and strings into the pool's shared
 * memory and leaves a ShareMemoryFrame in their place; collect on the other side reads them back.
 * free hands the regions this body used back to its pool.
 */
public class AIBody extends AIPackage {
    private static final String TAG = "AIBody";
    /** Values smaller than this travel inline. */
    private static final int SHARE_THRESHOLD = 4096;
    private static final String SPEC_CODE = "ai_spec_code";
    private static final String CALLBACK = "ai_callback";

    private ShareMemoryPool memoryPool;
    private boolean shareMemoryState = true;
    private final ArrayList<ShareMemoryFrame> frames = new ArrayList<>();

    public AIBody() {
        super();
    }

    protected AIBody(Parcel in) {
        super(in);
        if (in.readInt() != 0) memoryPool = ShareMemoryPool.CREATOR.createFromParcel(in);
        shareMemoryState = in.readInt() != 0;
    }

    public static final Creator<AIBody> CREATOR = new Creator<AIBody>() {
        @Override
        public AIBody createFromParcel(Parcel in) {
            return new AIBody(in);
        }

        @Override
        public AIBody[] newArray(int size) {
            return new AIBody[size];
        }
    };

    public ShareMemoryPool getMemoryPool() {
        return memoryPool;
    }

    public void setMemoryPool(ShareMemoryPool pool) {
        this.memoryPool = pool;
    }

    public void setShareMemoryState(boolean share) {
        this.shareMemoryState = share;
    }

    /** The ability's own result code, beside the response code. */
    public int getSpecCode() {
        return getInt(SPEC_CODE, 0);
    }

    public void putCallback(IAICallback callback) {
        bundle.putBinder(CALLBACK, callback == null ? null : callback.asBinder());
    }

    public IAICallback getCallback() {
        IBinder binder = bundle.getBinder(CALLBACK);
        return binder == null ? null : IAICallback.Stub.asInterface(binder);
    }

    public void putByteArray(String key, byte[] value) {
        bundle.putByteArray(key, value);
    }

    public byte[] getByteArray(String key) {
        return bundle.getByteArray(key);
    }

    public void putIntArray(String key, int[] value) {
        bundle.putIntArray(key, value);
    }

    public int[] getIntArray(String key) {
        return bundle.getIntArray(key);
    }

    public void putFloatArray(String key, float[] value) {
        bundle.putFloatArray(key, value);
    }

    public float[] getFloatArray(String key) {
        return bundle.getFloatArray(key);
    }

    /** The writer selector of ShareMemoryByteBufferFunction for a shareable value, or -1. */
    private static int writeType(Object value) {
        if (value instanceof String) return 8;
        if (value instanceof byte[]) return 9;
        if (value instanceof int[]) return 10;
        if (value instanceof float[]) return 11;
        return -1;
    }

    /** The reader selector of ShareMemoryRangeFunction for a writer selector. */
    private static int readType(int writeType) {
        switch (writeType) {
            case 8: return 1;
            case 9: return 0;
            case 10: return 2;
            default: return 4;
        }
    }

    private static int byteSize(Object value) {
        if (value instanceof String) return ((String) value).length() * 3;
        if (value instanceof byte[]) return ((byte[]) value).length;
        if (value instanceof int[]) return ((int[]) value).length * 4;
        if (value instanceof float[]) return ((float[]) value).length * 4;
        return 0;
    }

    /**
     * Moves each large value into a region of the memory pool. Gives 0 and the frames made, or
     * 10510 when writing a value fails. Without a pool, or when sharing is off, nothing moves.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    public synchronized Pair<Integer, List<ShareMemoryFrame>> distribute() {
        ArrayList<ShareMemoryFrame> made = new ArrayList<>();
        ShareMemoryPool pool = memoryPool;
        if (!shareMemoryState || pool == null) return new Pair<>(0, made);
        for (String key : new ArrayList<>(bundle.keySet())) {
            Object value = bundle.get(key);
            int type = writeType(value);
            if (type < 0 || byteSize(value) < SHARE_THRESHOLD) continue;
            byte[] utf8 = value instanceof String ? ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8) : null;
            int size = utf8 != null ? utf8.length : byteSize(value);
            ShareMemoryHolder holder = pool.obtain(size);
            if (holder == null) continue; // no free region: the value travels inline
            try {
                int length = (Integer) holder.use(new ShareMemoryByteBufferFunction(type, value));
                ShareMemoryFrame frame = new ShareMemoryFrame(key, holder.id, 0, length, type);
                bundle.putParcelable(key, frame);
                frames.add(frame);
                made.add(frame);
            } catch (Throwable t) {
                pool.free(Collections.singletonList(holder.id));
                SdkLog.e(TAG, "distribute " + key + " error. " + t.getMessage());
                return new Pair<>(10510, made);
            }
        }
        return new Pair<>(0, made);
    }

    /**
     * Reads each value that distribute moved into shared memory back into this body. With release
     * the regions are handed back to the pool at once, else they are kept until free. Gives 0 and
     * the frames read, 10511 when a frame's region is not in the pool, or 10512 when reading fails.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    public synchronized Pair<Integer, List<ShareMemoryFrame>> collect(boolean release) {
        ArrayList<ShareMemoryFrame> read = new ArrayList<>();
        int code = 0;
        for (String key : new ArrayList<>(bundle.keySet())) {
            Object value = bundle.get(key);
            if (!(value instanceof ShareMemoryFrame)) continue;
            ShareMemoryFrame frame = (ShareMemoryFrame) value;
            ShareMemoryHolder holder = memoryPool == null ? null : memoryPool.find(frame.shareMemId);
            if (holder == null) {
                SdkLog.e(TAG, "collect " + frame + " memory not found!");
                code = 10511;
                continue;
            }
            try {
                Object data = holder.use(new ShareMemoryRangeFunction(frame.offset, frame.length, readType(frame.type)));
                if (data instanceof String) bundle.putString(key, (String) data);
                else if (data instanceof byte[]) bundle.putByteArray(key, (byte[]) data);
                else if (data instanceof int[]) bundle.putIntArray(key, (int[]) data);
                else bundle.putFloatArray(key, (float[]) data);
                read.add(frame);
            } catch (Throwable t) {
                SdkLog.e(TAG, "collect " + frame + " error. " + t.getMessage());
                code = 10512;
            }
        }
        if (release) {
            freeIds(read);
        } else {
            frames.addAll(read);
        }
        return new Pair<>(code, read);
    }

    /** Hands the regions that this body holds back to its pool and gives their frames. */
    public synchronized List<ShareMemoryFrame> free() {
        ArrayList<ShareMemoryFrame> freed = new ArrayList<>(frames);
        frames.clear();
        freeIds(freed);
        return freed;
    }

    /** Hands one frame's region back to this body's pool. */
    public void freeFrame(ShareMemoryFrame frame) {
        if (frame != null) freeIds(Collections.singletonList(frame));
    }

    private void freeIds(List<ShareMemoryFrame> list) {
        ShareMemoryPool pool = memoryPool;
        if (pool == null || list.isEmpty()) return;
        ArrayList<Integer> ids = new ArrayList<>(list.size());
        for (ShareMemoryFrame frame : list) ids.add(frame.shareMemId);
        pool.free(ids);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (memoryPool == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            memoryPool.writeToParcel(dest, flags);
        }
        dest.writeInt(shareMemoryState ? 1 : 0);
    }
}
