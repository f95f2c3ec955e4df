// Stand-in for miuix.internal.widget.ActionSheet (MIUI UI library, not served): the action sheet popup; ArrowMode is where its arrow
// points.
package miuix.internal.widget;

public class ActionSheet {
    public enum ArrowMode { ARROW_MODE_NONE, ARROW_MODE_TOP, ARROW_MODE_BOTTOM, ARROW_MODE_LEFT, ARROW_MODE_RIGHT }
}
