// Stand-in for miuix.appcompat.app.floatingactivity.h_2 (MIUI UI library, not served): the slide hooks
// of a floating activity's helper (app.util.FloatingActivityHelper holds the rest).
package miuix.appcompat.app.floatingactivity;

public interface h_2 {
    void startSlideIn();

    void startSlideOut();

    void resetContentAnim();
}
