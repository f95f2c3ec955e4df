/*
 * Packs an offset, a length and a read operation into a Function1 over a ByteBuffer. invoke passes
 * all three with the buffer to the ShareMemoryHolder getter chosen by selector, and returns what
 * that getter gives.
 */
package com.xiaomi.taiyi.sdk.transfer.data;

import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function1;

public final class ShareMemoryRangeFunction implements Function1 {
    public final int selector;
    public final int offset;
    public final int length;

    /**
     * Arguments come as offset, length, selector; for example, new ShareMemoryRangeFunction(16, 4,
     * 2) calls getIntArray(16, 4, buffer).
     */
    public ShareMemoryRangeFunction(int offset, int length, int selector) {
        this.selector = selector;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object invoke(Object o) {
        ByteBuffer byteBuffer = (ByteBuffer) o;
        // Selectors 0 to 4 choose byte array, String, int array, long array and float array; any
        // other value reads a double array.
        switch (this.selector) {
            case 0:
                return ShareMemoryHolder.getByteArray(this.offset, this.length, byteBuffer);
            case 1:
                return ShareMemoryHolder.getString(this.offset, this.length, byteBuffer);
            case 2:
                return ShareMemoryHolder.getIntArray(this.offset, this.length, byteBuffer);
            case 3:
                return ShareMemoryHolder.getLongArray(this.offset, this.length, byteBuffer);
            case 4:
                return ShareMemoryHolder.getFloatArray(this.offset, this.length, byteBuffer);
            default:
                return ShareMemoryHolder.getDoubleArray(this.offset, this.length, byteBuffer);
        }
    }
}
