// Stand-in for miuix.appcompat.widget.e_2 (MIUI UI library, not served): the menu-item click listener of a miuix popup menu.
package miuix.appcompat.widget;

import android.view.MenuItem;

public interface e_2 {
    void onMenuItemClick(MenuItem item);
}
