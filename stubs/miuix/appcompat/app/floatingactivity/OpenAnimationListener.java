// Stand-in for miuix.appcompat.app.floatingactivity.OpenAnimationListener (MIUI UI library, not served): the listener of
// a floating activity's open animation; activityRef holds the activity weakly so the animation does not keep it.
package miuix.appcompat.app.floatingactivity;

import java.lang.ref.WeakReference;

import miuix.animation.listener.TransitionListener;
import miuix.appcompat.app.AppCompatActivity;

public class OpenAnimationListener extends TransitionListener {
    public WeakReference<AppCompatActivity> activityRef;
}
