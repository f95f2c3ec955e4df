// Stand-in for miuix.appcompat.app.l_2 (MIUI UI library, not served): the task executor a miuix dialog
// installs while it shows; it runs tasks on its own pool like the default executor.
package miuix.appcompat.app;

import app.concurrent.TaskExecutor;

public class l_2 extends TaskExecutor {
    public l_2() {
        super(1);
    }
}
