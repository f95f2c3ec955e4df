// Stand-in for miuix.animation.listener.TransitionListener (MIUI animation library "Folme", not
// served): callbacks of one animation, tagged with the target state's name.
package miuix.animation.listener;

import java.util.Collection;

public abstract class TransitionListener {
    public void onBegin(Object toTag) {
    }

    public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
    }

    public void onComplete(Object toTag) {
    }

    public void onCancel(Object toTag) {
    }
}
