/*
 * Packs an int and a read operation into a Function1 over a ByteBuffer. invoke passes the stored
 * int and the buffer to the ShareMemoryHolder get method chosen by selector, and returns that
 * method's result.
 */
package com.xiaomi.taiyi.sdk.transfer.data;

import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function1;

public final class ShareMemoryIntFunction implements Function1 {
    public final int selector;
    public final int value;

    /**
     * The constructor takes value first and selector second; for example, (8, 3) calls getInt(8,
     * buffer).
     */
    public ShareMemoryIntFunction(int value, int selector) {
        this.selector = selector;
        this.value = value;
    }

    @Override
    public final Object invoke(Object o) {
        ByteBuffer byteBuffer = (ByteBuffer) o;
        // Selectors 0 to 4 choose boolean, byte, short, int and long; every other value reads a
        // float.
        switch (this.selector) {
            case 0:
                return ShareMemoryHolder.getBoolean(this.value, byteBuffer);
            case 1:
                return ShareMemoryHolder.getByte(this.value, byteBuffer);
            case 2:
                return ShareMemoryHolder.getShort(this.value, byteBuffer);
            case 3:
                return ShareMemoryHolder.getInt(this.value, byteBuffer);
            case 4:
                return ShareMemoryHolder.getLong(this.value, byteBuffer);
            default:
                return ShareMemoryHolder.getFloat(this.value, byteBuffer);
        }
    }
}
