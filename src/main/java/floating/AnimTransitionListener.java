/*
 * Listens to the Folme transitions that animateToState starts and passes their results back to the
 * owning layout. Cancel and complete both hand the target object to handleAnimEvent, which uses
 * its string to tell a dismiss from an init. During updates it watches TRANSLATION_Y and, for a
 * dismiss run, fires the mode 0 CallbackRunnable once the slide passes 60% of the threshold.
 */
package floating;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Collection;

import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.property.ViewProperty;

public final class AnimTransitionListener extends TransitionListener {
    public boolean canTrigger;
    /**
     * A weak reference, so cancel and complete skip their work once get() returns null.
     */
    public WeakReference<FloatingActivityLayout> owner;
    public boolean triggered;
    public int threshold;

    @Override
    public void onCancel(Object obj) {
        super.onCancel(obj);
        WeakReference<FloatingActivityLayout> owner = this.owner;
        FloatingActivityLayout floatingActivityLayout = owner == null ? null : (FloatingActivityLayout) owner.get();
        if (floatingActivityLayout != null) {
            FloatingActivityLayout.handleAnimEvent(floatingActivityLayout, obj);
        }
    }

    @Override
    public void onComplete(Object obj) {
        super.onComplete(obj);
        WeakReference<FloatingActivityLayout> owner = this.owner;
        FloatingActivityLayout floatingActivityLayout = owner == null ? null : (FloatingActivityLayout) owner.get();
        if (floatingActivityLayout != null) {
            FloatingActivityLayout.handleAnimEvent(floatingActivityLayout, obj);
        }
    }

    @Override
    public void onUpdate(Object obj, Collection<UpdateInfo> update) {
        UpdateInfo updateInfo = UpdateInfo.findBy(update, ViewProperty.TRANSLATION_Y);
        if (this.canTrigger && updateInfo != null) {
            FloatingActivityLayout floatingActivityLayout = (FloatingActivityLayout) this.owner.get();
            // Fires at most once per listener: with threshold 1000 it fires when the translation
            // goes past 600, and triggered then stays true. With a scrim present the callback is
            // posted to that view's queue, otherwise it runs at once.
            if (!this.triggered && updateInfo.getFloatValue() > 0.6f * this.threshold && floatingActivityLayout != null) {
                this.triggered = true;
                CallbackRunnable callbackRunnable = new CallbackRunnable(floatingActivityLayout, 0);
                if (floatingActivityLayout.scrimView != null) {
                    floatingActivityLayout.scrimView.post(callbackRunnable);
                } else {
                    callbackRunnable.run();
                }
            }
        }
    }
}
