// Stand-in for miuix.springback.view.SpringBackLayout (MIUI UI library, not served): a layout whose content
// springs back after an over-scroll; setSpringBackEnable turns that on or off.
package miuix.springback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SpringBackLayout extends FrameLayout {
    private boolean springBackEnable = true;

    public SpringBackLayout(Context context) {
        super(context);
    }

    public SpringBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpringBackEnable(boolean enable) {
        springBackEnable = enable;
        setOverScrollMode(enable ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    public boolean isSpringBackEnable() {
        return springBackEnable;
    }
}
