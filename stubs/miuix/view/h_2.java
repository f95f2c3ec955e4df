// Stand-in for miuix.view.h_2 (MIUI UI library, not served): a listener of a miuix view's hover and press feedback (marker type).
package miuix.view;

public interface h_2 {
}
