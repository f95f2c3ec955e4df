/*
 * Declares a single no-argument callback that implementations run through execute().
 */
package app.runtime;

public interface TaskCallback {
    void execute();
}
