// Stand-in for miuix.animation.IHoverStyle, the Folme hover effect (MIUI animation library, not
// served): while a pointer hovers the handled view, the target view scales up a little.
package miuix.animation;

import android.view.MotionEvent;
import android.view.View;

public class IHoverStyle {
    public enum HoverEffect { NORMAL, FLOATED, FLOATED_WRAPPED }

    private final View target;
    private float feedbackRadius;
    private HoverEffect effect = HoverEffect.NORMAL;

    public IHoverStyle(View target) {
        this.target = target;
    }

    public IHoverStyle setFeedbackRadius(float radius) {
        this.feedbackRadius = radius;
        return this;
    }

    public IHoverStyle setEffect(HoverEffect effect) {
        this.effect = effect;
        return this;
    }

    public void handleHoverOf(View view) {
        view.setOnHoverListener((v, event) -> {
            float scale = effect == HoverEffect.NORMAL ? 1f : 1.05f;
            if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                target.animate().scaleX(scale).scaleY(scale).setDuration(150L).start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                target.animate().scaleX(1f).scaleY(1f).setDuration(150L).start();
            }
            return false;
        });
    }
}
