// Stand-in for miuix.appcompat.widget.MenuItemClickListener (MIUI UI library, not served): the menu-item click listener of a miuix popup menu.
package miuix.appcompat.widget;

import android.view.MenuItem;

public interface MenuItemClickListener {
    void onMenuItemClick(MenuItem item);
}
