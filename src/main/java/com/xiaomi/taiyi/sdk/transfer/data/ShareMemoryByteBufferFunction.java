/*
 * Packs one value and one write operation into a Kotlin Function1 over a ByteBuffer. invoke casts
 * its argument to ByteBuffer, passes the stored value and the buffer to the ShareMemoryHolder put
 * method picked by selector, and returns whatever that method returns. One class covers twelve
 * write variants, chosen by an int rather than by separate subclasses.
 */
package com.xiaomi.taiyi.sdk.transfer.data;

import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function1;

public final class ShareMemoryByteBufferFunction implements Function1 {
    /**
     * Values 0 to 10 pick boolean, byte, short, char, int, long, float, double, String, byte array
     * and int array. Any other value, including a negative one, falls to putFloatArray.
     */
    public final int selector;
    /**
     * Stored as Object and passed on unchanged; its type must suit the chosen put method, and
     * nothing checks it here.
     */
    public final Object value;

    public ShareMemoryByteBufferFunction(int selector, Object value) {
        this.selector = selector;
        this.value = value;
    }

    @Override
    public final Object invoke(Object o) {
        // A non-ByteBuffer argument fails here with ClassCastException before any write.
        ByteBuffer byteBuffer = (ByteBuffer) o;
        switch (this.selector) {
            case 0:
                return ShareMemoryHolder.putBoolean(this.value, byteBuffer);
            case 1:
                return ShareMemoryHolder.putByte(this.value, byteBuffer);
            case 2:
                return ShareMemoryHolder.putShort(this.value, byteBuffer);
            case 3:
                return ShareMemoryHolder.putChar(this.value, byteBuffer);
            case 4:
                return ShareMemoryHolder.putInt(this.value, byteBuffer);
            case 5:
                return ShareMemoryHolder.putLong(this.value, byteBuffer);
            case 6:
                return ShareMemoryHolder.putFloat(this.value, byteBuffer);
            case 7:
                return ShareMemoryHolder.putDouble(this.value, byteBuffer);
            case 8:
                return ShareMemoryHolder.putString(this.value, byteBuffer);
            case 9:
                return ShareMemoryHolder.putByteArray(this.value, byteBuffer);
            case 10:
                return ShareMemoryHolder.putIntArray(this.value, byteBuffer);
            default:
                return ShareMemoryHolder.putFloatArray(this.value, byteBuffer);
        }
    }
}
