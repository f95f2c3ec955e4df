/*
 * A bindable SqliteProgram that can also be executed once its parameters are bound.
 */
package R;

public interface SqliteStatement extends SqliteProgram {
    void execute();
}
