/*
 * Sizes and places a popup menu from a PopupSpec. measure fills in the content and window sizes,
 * and isOverflow reports whether the content exceeds the space. computeX and computeY pick the
 * window origin from the anchor rectangle plus offsets, clamped to the display.
 */
package contextmenu;

import android.graphics.Rect;

import app.popup.PopupLayoutStrategy;
import app.popup.PopupSpec;

public final class MenuPositionCalculator implements PopupLayoutStrategy {
    public float offsetX;
    public float offsetY;
    public int edgeMargin;

    /**
     * With item sizes, width is the widest item clamped to maxWidth and raised to minWidth. Height
     * is the sum of the item heights capped at maxHeight, while contentHeight keeps the uncapped
     * sum. Example: items 300x50 and 500x60 with maxWidth 400 give width 400 and height 110.
     */
    @Override
    public final void measure(PopupSpec metrics) {
        int[][] itemSizes = metrics.itemSizes;
        if (itemSizes != null) {
            int maxItemWidth = metrics.maxWidth;
            int maxHeight = metrics.maxHeight;
            int width = 0;
            int totalHeight = 0;
            for (int[] size : itemSizes) {
                int itemWidth = size[0];
                int itemHeight = size[1];
                if (itemWidth > maxItemWidth) {
                    itemWidth = maxItemWidth;
                }
                width = Math.max(itemWidth, width);
                totalHeight += itemHeight;
            }
            metrics.contentHeight = totalHeight;
            metrics.height = totalHeight <= maxHeight ? totalHeight : maxHeight;
            metrics.contentWidth = metrics.width = Math.max(width, metrics.minWidth);
            return;
        }
        Rect rect = metrics.contentRect;
        metrics.contentHeight = rect.height();
        metrics.contentWidth = rect.width();
        metrics.height = rect.height();
    }

    @Override
    public final boolean isOverflow(int availableHeight, PopupSpec metrics) {
        int measuredHeight = metrics.contentHeight;
        return measuredHeight > availableHeight || measuredHeight > metrics.maxHeight;
    }

    // Centers the popup on the anchor and keeps it between 10% and 90% of the display height.
    @Override
    public final int computeY(PopupSpec metrics) {
        Rect anchor = metrics.anchorRect;
        Rect display = metrics.displayRect;
        float top = anchor.top + ((int) this.offsetY);
        int height = metrics.contentHeight;
        float y = top - (height / 2);
        if (y < display.height() * 0.1f) {
            y = display.height() * 0.1f;
        }
        if (y + height > display.height() * 0.9f) {
            y = (display.height() * 0.9f) - height;
        }
        // Reached only when the content is taller than 80% of the display. On a 1000px display
        // with 900px content, y goes from 50 to 100, then to 0, then back to 100, and height
        // becomes 799.
        if (y < display.height() * 0.1f) {
            y = display.height() * 0.1f;
            metrics.height = (int) (display.height() * 0.79999995f);
        }
        return (int) y;
    }

    @Override
    public final int computeX(PopupSpec metrics) {
        Rect anchor = metrics.anchorRect;
        Rect display = metrics.displayRect;
        // Example: on a 1080px display with width 300 and margin 20, an x of 900 is at or past
        // 780, so the popup goes to 760. Any x up to 300 snaps to 20.
        int x = ((int) this.offsetX) + anchor.left;
        boolean atLeftEdge = x <= metrics.width;
        boolean atRightEdge = x >= display.width() - metrics.width;
        int margin = this.edgeMargin;
        if (atLeftEdge) {
            return margin;
        }
        return atRightEdge ? (display.width() - margin) - metrics.width : x;
    }
}
