// Stand-in for miuix.appcompat.app.floatingactivity.SlideAnimationHooks (MIUI UI library, not served): the slide hooks
// of a floating activity's helper (app.util.FloatingActivityHelper holds the rest).
package miuix.appcompat.app.floatingactivity;

public interface SlideAnimationHooks {
    void startSlideIn();

    void startSlideOut();

    void resetContentAnim();
}
