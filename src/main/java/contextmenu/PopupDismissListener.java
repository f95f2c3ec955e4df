/*
 * When the popup is dismissed, tells the callback the menu closed. It then empties the menu's
 * items and header while suppressChanges is set, clears pendingChanges and calls
 * onItemsChanged(true) once. menu must be set before dismissal, since it is used even when
 * listener is null.
 */
package contextmenu;

import menu.BaseMenu;
import menu.MenuCallback;

import android.content.Context;
import android.widget.PopupWindow;

import app.crashlog.MonitorConfigManager;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public BaseMenu menu;
    public MenuCallback listener;
    public MonitorConfigManager popupWindow;
    public Context context;

    @Override
    public final void onDismiss() {
        MenuCallback callback = this.listener;
        BaseMenu menuBuilder = this.menu;
        if (callback != null) {
            callback.onCloseMenu(menuBuilder, true);
        }
        menuBuilder.suppressChanges = true;
        menuBuilder.clear();
        menuBuilder.clearHeader();
        menuBuilder.suppressChanges = false;
        menuBuilder.pendingChanges = false;
        menuBuilder.onItemsChanged(true);
    }
}
