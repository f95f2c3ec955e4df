package menu;

import android.content.Context;

import androidx.appcompat.view.menu.MenuItemWrapperICS;

import compat.MenuItemImpl;

/** A framework MenuItem in front of one of the app's menu items. */
public class MenuItemWrapper extends MenuItemWrapperICS {
    public MenuItemWrapper(Context context, MenuItemImpl item) {
        super(context, item);
    }
}
