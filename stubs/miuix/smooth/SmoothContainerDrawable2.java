// Stand-in for miuix.smooth.SmoothContainerDrawable2 (MIUI UI library, not served): a drawable with smooth corners that wraps a
// content drawable; a() gives the content.
package miuix.smooth;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public class SmoothContainerDrawable2 extends DrawableWrapper {
    public SmoothContainerDrawable2(Drawable content) {
        super(content);
    }

    public Drawable a() {
        return getDrawable();
    }
}
