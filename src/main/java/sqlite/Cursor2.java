/*
 * Combines parameter binding, row stepping with moveToNext and index-based column reads in one
 * closable interface.
 */
package sqlite;

public interface Cursor2 extends AutoCloseable {

    void bindLong(int index, long value);

    String getString(int index);

    int getColumnCount();

    String getColumnName(int index);

    long getLong(int index);

    boolean isNull(int index);

    void bindString(int index, String value);

    void reset();

    boolean moveToNext();
}
