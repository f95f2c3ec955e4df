/*
 * Handles touches for the floating sheet in two modes. Mode 0, set on the sheet indicator, drags
 * the content down with the finger, fades the scrim along the way, and on release either dismisses
 * or springs back. Any other mode, set on the container, only feeds events to the owner's tap
 * detector. Both modes report every event as consumed.
 */
package floating;

import android.view.MotionEvent;
import android.view.View;

public final class DragTouchListener implements View.OnTouchListener {
    public final int mode;
    public final FloatingActivityLayout owner;

    public DragTouchListener(FloatingActivityLayout floatingActivityLayout, int mode) {
        this.mode = mode;
        this.owner = floatingActivityLayout;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (mode) {

            case 0:
                if (this.owner.dragEnabled) {
                    switch (motionEvent.getAction()) {
                        case 0:
                            if (this.owner.listener != null) {
                                this.owner.listener.g();
                            }
                            // Action 0 is a down: record where it started, reset the running
                            // offset and measure dismissDistance for the move steps.
                            this.owner.lastY = this.owner.downY = motionEvent.getRawY();
                            this.owner.dragOffset = 0.0f;
                            this.owner.computeDismissDistance();
                            break;
                        case 1:
                            float moveDelta = motionEvent.getRawY() - this.owner.downY;
                            // A release past half the content height dismisses, so a 400 px
                            // content needs more than 200 px downward. Otherwise animateToState
                            // with dismiss false brings it back to translation 0 and full scrim.
                            if (moveDelta > this.owner.contentView.getHeight() * 0.5f) {
                                this.owner.notifyBeforeDismiss();
                                if (this.owner.listener != null) {
                                    this.owner.listener.h(1);
                                }
                                this.owner.animateToState(1, true);
                                break;
                            } else {
                                FloatingActivityLayout floatingActivityLayout = this.owner;
                                floatingActivityLayout.animateToState(1, false);
                                break;
                            }
                        case 2:
                            float currentY = motionEvent.getRawY();
                            this.owner.dragOffset += currentY - this.owner.lastY;
                            // Moves keep adding to the offset, but while the sum is negative the
                            // view is left where it was, so the sheet is never pushed above its
                            // rest place.
                            if (this.owner.dragOffset >= 0.0f) {
                                View target = this.owner.anchorView != null ? this.owner.anchorView : this.owner.contentView;
                                target.setTranslationY(this.owner.dragOffset);
                                // The scrim fades linearly, clamped to [0,1]: with dismissDistance
                                // 800 and scrimAlpha 0.3, an offset of 400 gives 0.15.
                                this.owner.scrimView.setAlpha((1.0f - Math.max(0.0f, Math.min(this.owner.dragOffset / this.owner.dismissDistance, 1.0f))) * this.owner.scrimAlpha);
                            }
                            this.owner.lastY = currentY;
                            break;
                    }
                }
                return true;
            default:
                this.owner.gestureDetector.onTouchEvent(motionEvent);
                return true;
        }
    }
}
