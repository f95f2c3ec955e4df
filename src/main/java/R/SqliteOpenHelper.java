/*
 * Contract for opening a named database and handing out its writable SqliteDatabase.
 */
package R;

import java.io.Closeable;

public interface SqliteOpenHelper extends Closeable {
    void setWriteAheadLoggingEnabled(boolean enabled);
    String getDatabaseName();
    SqliteDatabase getWritableDatabase();
}
