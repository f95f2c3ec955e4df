/*
 * Binds typed values or null to a compiled program's parameters by index; bindBlob takes the value
 * first.
 */
package R;

import java.io.Closeable;

public interface SqliteProgram extends Closeable {
    void bindBlob(byte[] value, int index);
    void bindNull(int index);
    void bindLong(int index, long value);
    void bindDouble(int index, double value);
    void bindString(int index, String value);
}
