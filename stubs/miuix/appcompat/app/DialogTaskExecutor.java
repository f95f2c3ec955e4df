// Stand-in for miuix.appcompat.app.DialogTaskExecutor (MIUI UI library, not served): the task executor a miuix dialog
// installs while it shows; it runs tasks on its own pool like the default executor.
package miuix.appcompat.app;

import app.concurrent.TaskExecutor;

public class DialogTaskExecutor extends TaskExecutor {
    public DialogTaskExecutor() {
        super(1);
    }
}
