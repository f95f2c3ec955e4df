/*
 * Declares a connection that turns SQL text into a Statement.
 */
package sqlite;

public interface Connection {

    Statement createStatement(String sql);
}
