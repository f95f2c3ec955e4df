package panelmenu;

import android.view.MenuItem;

import menu.PreloadSession;

/** Told when a panel menu closes and when one of its items is chosen. */
public interface MenuCallback {
    void onMenuClosed(PreloadSession menu, boolean closeAll);

    boolean onMenuItemSelected(MenuItem menuItem);
}
