// Stand-in for miuix.bottomsheet.BottomSheetBehavior (MIUI UI library, not served): the behaviour of a miuix bottom
// sheet in a CoordinatorLayout. E is the state (3 expanded, 4 collapsed, 5 hidden); q(child, state)
// slides the sheet to a state and o(state) records it; O is the set peek height, A_3 the peek height
// with the bottom inset l (u() recomputes it), B whether the peek height is automatic; b0 the fit mode,
// n/o/p/q/r which insets the sheet keeps clear of, s/t/u the inset values, M the sheet's extra height,
// w0 the pending inset runnable, E0 the running settle animation, P/Q the sheet and its parent.
package miuix.bottomsheet;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.ref.WeakReference;

import miuix.pickerwidget.widget.TopPaddingUpdate;

public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public int E = 4;
    public int O;
    public int A_3;
    public boolean B;
    public int b0;
    public boolean n;
    public boolean o;
    public boolean p;
    public boolean q;
    public boolean r;
    public int s;
    public int t;
    public int u;
    public int l;
    public int M;
    public TopPaddingUpdate w0;
    public ValueAnimator E0;
    public drag.DragHelper G;
    public WeakReference<View> P;
    public WeakReference<View> Q;

    /** Slides the sheet child to the top that belongs to state, then records the state. */
    public void q(View child, int state) {
        View parent = child.getParent() instanceof View ? (View) child.getParent() : null;
        int parentHeight = parent != null ? parent.getHeight() : child.getBottom();
        int top;
        if (state == 3) {
            top = Math.max(0, parentHeight - child.getHeight());
        } else if (state == 5) {
            top = parentHeight;
        } else {
            top = parentHeight - getPeekHeight();
        }
        if (E0 != null) {
            E0.cancel();
        }
        E0 = ValueAnimator.ofInt(child.getTop(), top);
        E0.addUpdateListener(a -> {
            child.offsetTopAndBottom((int) a.getAnimatedValue() - child.getTop());
            f();
        });
        E0.start();
        o(state);
    }

    public void o(int state) {
        E = state;
    }

    /** Tells the sheet that it moved: it is drawn again. */
    public void f() {
        View sheet = P != null ? P.get() : null;
        if (sheet != null) {
            sheet.invalidate();
        }
    }

    /** Recomputes the peek height with the bottom inset. */
    public void u() {
        A_3 = O + l;
    }

    public int getPeekHeight() {
        return B ? O : A_3;
    }
}
