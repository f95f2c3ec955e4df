package panelmenu;

import android.content.Context;

import menu.SubMenuSession;

/** A submenu of a panel menu, shown in its own dialog; its callback hears when it closes. */
public class PanelSubMenu extends SubMenuSession {
    public Context context;
    public MenuCallback callback;

    public void setCallback(MenuCallback callback) {
        this.callback = callback;
    }

    @Override
    public void close(boolean allMenus) {
        super.close(allMenus);
        if (callback != null) {
            callback.onMenuClosed(this, allMenus);
        }
    }
}
