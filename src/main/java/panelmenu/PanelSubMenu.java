package panelmenu;

import android.content.Context;
import android.view.MenuItem;

/** A submenu of a panel menu, shown in its own dialog; its callback hears when it closes. */
public class PanelSubMenu extends PanelMenu {
    public final PanelMenu parentMenu;
    public final MenuItem menuItem;
    public MenuCallback callback;

    public PanelSubMenu(Context context, PanelMenu parentMenu, MenuItem menuItem) {
        super(context);
        this.parentMenu = parentMenu;
        this.menuItem = menuItem;
    }

    @Override
    public PanelMenu getRootMenu() {
        return parentMenu == null ? this : parentMenu.getRootMenu();
    }

    public void setCallback(MenuCallback callback) {
        this.callback = callback;
    }

    /** Closes the submenu; the callback hears it, closing the whole tree when allMenus is set. */
    public void dismiss(boolean allMenus) {
        if (callback != null) {
            callback.onMenuClosed(this, allMenus);
        }
    }
}
