package menu;

import android.view.MenuItem;

/** A submenu: the menu it opened from and the item that opened it. */
public class SubMenuSession extends PreloadSession {
    public PreloadSession parentMenu;
    public MenuItem menuItem;

    @Override
    public PreloadSession getRootMenu() {
        return parentMenu == null ? this : parentMenu.getRootMenu();
    }
}
