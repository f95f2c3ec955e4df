package panelmenu;

import android.content.Context;

import menu.BaseMenu;

/** A menu of a menu panel; a submenu leads back to the menu it was opened from. */
public class PanelMenu extends BaseMenu {
    public PanelMenu(Context context) {
        super(context);
    }

    public PanelMenu getRootMenu() {
        return this;
    }
}
