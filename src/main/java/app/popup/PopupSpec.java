package app.popup;

import android.graphics.Rect;

/**
 * Input and output of a PopupLayoutStrategy: the item sizes (width, height pairs) or the content
 * rectangle, the limits, the anchor and display rectangles with their insets, and the measured
 * sizes.
 */
public class PopupSpec {
    public int[][] itemSizes;
    public Rect contentRect = new Rect();
    public int maxWidth;
    public int maxHeight;
    public int minWidth;
    public int contentWidth;
    public int contentHeight;
    public int width;
    public int height;
    public int gravity;
    public int layoutDirection;
    public Rect anchorRect = new Rect();
    public Rect displayRect = new Rect();
    public Rect insets = new Rect();
}
