package panelmenu;

import android.view.MenuItem;

/** Told when a panel menu closes and when one of its items is chosen. */
public interface MenuCallback {
    void onMenuClosed(PanelMenu menu, boolean closeAll);

    boolean onMenuItemSelected(MenuItem menuItem);
}
