package androidx.emoji2.text.flatbuffer;

import java.nio.ByteBuffer;

/**
 * A flatbuffer table (the emoji metadata list): d is the buffer, a the table position, b the start
 * and c the size of its vtable. a(field) is the field's offset from a, or 0 when it is absent.
 */
public class FlatBufferTable {
    public int a;
    public int b;
    public int c;
    public Object d;

    public final int a(int field) {
        return field < c ? ((ByteBuffer) d).getShort(b + field) : 0;
    }

    /** Points this table at position pos of the buffer. */
    public final void assign(int pos, ByteBuffer buffer) {
        d = buffer;
        a = pos;
        b = pos - buffer.getInt(pos);
        c = buffer.getShort(b);
    }
}
