// Stand-in for miuix.miuixbasewidget.widget.FilterSortView2 (MIUI UI library, not served): a filter
// tab bar; TabView is one of its tabs.
package miuix.miuixbasewidget.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FilterSortView2 extends LinearLayout {
    public FilterSortView2(Context context) {
        super(context);
    }

    public static class TabView extends TextView {
        public TabView(Context context) {
            super(context);
        }
    }
}
