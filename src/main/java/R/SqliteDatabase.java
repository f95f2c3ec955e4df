/*
 * Declares the database handle contract: transaction control (begin, yield, mark successful, end),
 * statement compilation, version and size settings, queries driven by a ChannelSender, and state
 * checks such as open, read-only and lock ownership. Closing comes from Closeable.
 */
package R;

import android.database.Cursor;

import app.channel.ChannelSender;

import java.io.Closeable;
import java.util.List;

public interface SqliteDatabase extends Closeable {
    void beginTransaction();
    boolean yieldIfContendedSafely();
    void setTransactionSuccessful();
    SqliteStatement compileStatement(String sql);

    boolean needUpgrade();
    void setMaximumSize(long maximumSize);

    boolean isReadOnly(); 
    void setVersion(int newVersion);
    long getPageSize();
    boolean isWriteAheadLoggingEnabled();
    void beginTransactionNonExclusive();
    Cursor query(ChannelSender channelSender);
    void releaseMemory();
    void endTransaction();
    boolean inTransaction();
    boolean isDbLockedByCurrentThread();
    List getAttachedDbs();
    String getPath();
    boolean isOpen();
    long getMaximumSize();
    int getVersion();
}
