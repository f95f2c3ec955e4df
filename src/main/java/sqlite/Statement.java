/*
 * Declares a closable statement that prepares SQL text into a Cursor2.
 */
package sqlite;

public interface Statement extends AutoCloseable {

    Cursor2 prepare(String sql);
}
