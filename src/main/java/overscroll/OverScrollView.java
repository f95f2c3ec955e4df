/*
 * Has two separate roles, chosen by the constructor. Built on a LinearLayout, it inflates an icon
 * and a label into a vertical, centred layout. In that role it resizes the icon when display
 * density changes, and setExpanded switches the label size. Built from a Context, it drives two
 * OverScrollAxis objects: layout and scrollBy set the mode field to 1 and configure the axes.
 * update is then polled; in mode 0 it interpolates both axes with a SpringInterpolator, and in
 * mode 1 it finishes idle axes. Each method casts its fields for one role only, so calling it in
 * the other role throws ClassCastException.
 */
package overscroll;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import miuix.core.util.DimensionUtils;

import timing.AnimationClock;

public final class OverScrollView {
    // Holds the display density for the view role and the scroll mode for the scroller role
    public int densityDpi;
    public boolean expanded;
    public final Object interpolator;
    public final Object primaryView;
    public final Object secondaryView;

    public OverScrollView(LinearLayout linearLayout) {
        this.expanded = false;
        // In the view role this field holds the LinearLayout itself, not an interpolator.
        this.interpolator = linearLayout;
        Context context = linearLayout.getContext();
        // Orientation 1 is vertical, and gravity 1 centres the children horizontally.
        linearLayout.setOrientation(1);
        linearLayout.setGravity(1);
        View.inflate(context, 2131558455, linearLayout);
        this.primaryView = (ImageView) linearLayout.findViewById(2131361865);
        this.secondaryView = (TextView) linearLayout.findViewById(2131361866);
        ((View) this.primaryView).setForceDarkAllowed(false);
        // The density is stored so onConfigurationChanged can tell whether it really changed.
        this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        linearLayout.post(new miuix.appcompat.internal.view.menu.action.RequestLayoutTask(linearLayout));
    }

    public OverScrollView(Context context) {
        this.interpolator = new SpringInterpolator();
        // In the scroller role, expanded stays true, which lets layout carry pending offsets over.
        this.expanded = true;
        this.primaryView = new OverScrollAxis(context);
        this.secondaryView = new OverScrollAxis(context);
    }

    /**
     * Returns whether the scroller is still active. It returns false once both axes are finished
     * or when the mode is 2, and true in every other case.
     */
    public boolean update() {
        if (isFinished()) {
            return false;
        }
        int i = this.densityDpi;
        OverScrollAxis overScrollAxis = (OverScrollAxis) this.primaryView;
        OverScrollAxis overScrollAxis2 = (OverScrollAxis) this.secondaryView;
        if (i != 0) {
            if (i == 1) {
                // In mode 1, an axis that is not finished, not springing and not pending is
                // finished at once. The method still returns true, so the caller polls again.
                if (!(overScrollAxis.finished || overScrollAxis.isSpringing() || overScrollAxis.isPending())) {
                    overScrollAxis.finish();
                }
                if (!(overScrollAxis2.finished || overScrollAxis2.isSpringing() || overScrollAxis2.isPending())) {
                    overScrollAxis2.finish();
                }
            } else if (i == 2) {
                return false;
            }
            return true;
        }
        // Mode 0 is a timed scroll, and the primary axis's start time drives both axes. Example:
        // with a duration of 250 and an elapsed time of 125, the interpolator gets 0.5. Each
        // axis's current value becomes start plus the rounded fraction interpolation(0.5) of the
        // distance to target.
        long elapsed = AnimationClock.now() - overScrollAxis.startTime;
        if (elapsed < ((long) overScrollAxis.duration)) {
            double interpolation = (double) ((SpringInterpolator) this.interpolator).getInterpolation(((float) elapsed) / ((float) overScrollAxis.duration));
            double d = (double) overScrollAxis.start;
            overScrollAxis.current = d + Math.round((overScrollAxis.target - d) * interpolation);
            double d2 = (double) overScrollAxis2.start;
            overScrollAxis2.current = d2 + Math.round((overScrollAxis2.target - d2) * interpolation);
            return true;
        } else {
            // Once the duration has passed, both axes are finished in the same call.
            overScrollAxis.finish();
            overScrollAxis2.finish();
            return true;
        }
    }

    public void layout(int x, int y, int maxX, int targetX, int originY, int maxY) {
        int scrollX = 0;
        // Carries over the pending offsets when an unfinished scroll continues in the same direction
        if (this.expanded && !isFinished()) {
            float f = (float) ((OverScrollAxis) this.primaryView).pendingOffset;
            float f2 = (float) ((OverScrollAxis) this.secondaryView).pendingOffset;
            float f3 = (float) 0;
            if (Math.signum(f3) == Math.signum(f)) {
                float f4 = (float) maxX;
                // Example: when the primary check passes, maxX 100 with a secondary pending offset
                // of 20 becomes 120. A pending offset of -20 differs in sign and leaves maxX at
                // 100.
                if (Math.signum(f4) == Math.signum(f2)) {
                    scrollX = (int) (f3 + f);
                    maxX = (int) (f4 + f2);
                }
            }
        }
        // Mode 1 makes update finish idle axes instead of interpolating them.
        this.densityDpi = 1;
        OverScrollAxis overScrollAxis = (OverScrollAxis) this.primaryView;
        // The primary axis gets only x and the computed scrollX. Its remaining range arguments are
        // 0.
        overScrollAxis.setScrollRange(x, scrollX, 0, 0, 0);
        OverScrollAxis overScrollAxis2 = (OverScrollAxis) this.secondaryView;
        overScrollAxis2.setScrollRange(y, maxX, targetX, originY, maxY);
    }

    public boolean isFinished() {
        return ((OverScrollAxis) this.primaryView).finished && ((OverScrollAxis) this.secondaryView).finished;
    }

    public void onConfigurationChanged(Configuration configuration) {
        // In the view role densityDpi holds the display density. The 28dp icon size is recomputed
        // in pixels only when that density changes, and setExpanded then reapplies the label size.
        if (configuration.densityDpi != this.densityDpi) {
            this.densityDpi = configuration.densityDpi;
            ImageView imageView = (ImageView) this.primaryView;
            int b = DimensionUtils.dpToPx(imageView.getContext(), 28.0f);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(b, b));
            setExpanded(this.expanded);
        }
    }

    public void setExpanded(boolean z) {
        this.expanded = z;
        TextView textView = (TextView) this.secondaryView;
        if (z) {
            // Unit 1 is dp: the label is 16 when expanded and 11 otherwise.
            textView.setTextSize(1, 16.0f);
        } else {
            textView.setTextSize(1, 11.0f);
        }
    }

    public boolean scrollBy(int x, int y, int quarterMax) {
        this.densityDpi = 1;
        // The non-short-circuit | makes both axes fling even when the first call returns true. The
        // result is true if either call returns true.
        return ((OverScrollAxis) this.primaryView).fling(x, 0) | ((OverScrollAxis) this.secondaryView).fling(y, quarterMax);
    }
}
