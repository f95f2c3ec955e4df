// Stand-in for miuix.appcompat.app.floatingactivity.SingleAppFloatingLifecycleObserver (MIUI UI
// library, not served): watches the lifecycle of a floating activity of this app.
package miuix.appcompat.app.floatingactivity;

import androidx.lifecycle.LifecycleObserver;

public class SingleAppFloatingLifecycleObserver implements LifecycleObserver {
}
