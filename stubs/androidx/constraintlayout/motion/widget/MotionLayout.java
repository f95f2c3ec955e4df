// Stand-in for androidx.constraintlayout.motion.widget.MotionLayout (constraintlayout 2.x, whose
// resources this build's aapt cannot link): F is the state cache that applies a saved progress once
// the layout can take it.
package androidx.constraintlayout.motion.widget;

import android.content.Context;
import android.view.ViewGroup;

public class MotionLayout extends ViewGroup {
    public final StateCache F = new StateCache();
    private float progress;

    public MotionLayout(Context context) {
        super(context);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        requestLayout();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    public class StateCache {
        public float savedProgress = Float.NaN;

        public void a() {
            if (!Float.isNaN(savedProgress)) {
                setProgress(savedProgress);
                savedProgress = Float.NaN;
            }
        }
    }
}
