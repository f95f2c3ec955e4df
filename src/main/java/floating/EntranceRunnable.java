/*
 * Runs one of two deferred setup steps for FloatingActivityLayout.addFloatingView. Mode 0 is
 * posted 500 ms late and attaches the tap-forwarding DragTouchListener to the container. Any other
 * mode plays the entrance: the target starts low and slides up to 0 while the scrim fades in.
 */
package floating;

import android.view.View;

import app.util.SystemUtils;
import miuix.animation.Folme;
import miuix.animation.property.ViewProperty;
import miuix.appcompat.app.floatingactivity.FloatingAnimations;

public final class EntranceRunnable implements Runnable {
    public final int mode;
    public final FloatingActivityLayout owner;

    public EntranceRunnable(FloatingActivityLayout floatingActivityLayout, int mode) {
        this.mode = mode;
        this.owner = floatingActivityLayout;
    }

    @Override
    public void run() {
        int shouldEnter;
        switch (mode) {

            case 0:
                owner.containerView.setOnTouchListener(new DragTouchListener(owner, 1));
                return;
            default:
                FloatingActivityLayout floatingActivityLayout = owner;
                // Enters only in window mode, and then only if listener.d() returns true when a
                // listener exists; with no listener it always enters.
                if (!floatingActivityLayout.enabled2 || (floatingActivityLayout.listener != null && !floatingActivityLayout.listener.d())) {
                    shouldEnter = 0;
                } else {
                    shouldEnter = 1;
                }
                if (shouldEnter != 0) {
                    if (floatingActivityLayout.listener != null) {
                        floatingActivityLayout.listener.j(floatingActivityLayout.activity);
                    }
                    View target = floatingActivityLayout.anchorView != null ? floatingActivityLayout.anchorView : floatingActivityLayout.contentView;
                    int target_height = target.getHeight();
                    // The start offset is the target height plus half the free space: a 600 px
                    // target in a 1000 px container starts at 600 + 200 = 800.
                    int dialog_height = floatingActivityLayout.containerView.getHeight();
                    // start below the container and slide up into place
                    Folme.useAt(target).state().setTo(new Object[]{ViewProperty.TRANSLATION_Y, Integer.valueOf(target_height + ((dialog_height - target_height) / 2))}).to(ViewProperty.TRANSLATION_Y, 0, FloatingAnimations.config(1));
                    SystemUtils.fadeIn(floatingActivityLayout.scrimView);
                    return;
                }
                return;
        }
    }
}
