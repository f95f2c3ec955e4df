package menu;

import android.content.Context;

import androidx.appcompat.view.menu.MenuWrapperICS;

/** A framework Menu in front of one of the app's menus. */
public class MenuWrapper extends MenuWrapperICS {
    public MenuWrapper(Context context, SupportMenu menu) {
        super(context, menu);
    }
}
