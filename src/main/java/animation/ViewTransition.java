package animation;

import android.view.View;

import miuix.appcompat.app.TransitionEndListener;

/**
 * Slides a view in from one side of its container, then tells the listener. Subclasses give the
 * side: the view starts one container width to the left or right.
 */
public abstract class ViewTransition {
    protected abstract int startOffset(View container);

    public void animate(View container, View view, final TransitionEndListener listener) {
        view.setTranslationX(startOffset(container));
        view.animate().translationX(0f).setDuration(300L).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTransitionEnd();
                }
            }
        }).start();
    }
}
