// Stand-in for miuix.appcompat.app.TransitionEndListener (MIUI UI library, not served): told when a view transition
// (the action bar's left or right slide) ends.
package miuix.appcompat.app;

public interface TransitionEndListener {
    void onTransitionEnd();
}
