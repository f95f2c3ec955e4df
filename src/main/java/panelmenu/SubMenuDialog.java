package panelmenu;

import android.os.IBinder;

import miuix.appcompat.app.o_2;

/** The dialog a submenu is shown in: titled by the item that opened it; closing it closes the submenu. */
public final class SubMenuDialog {
    public final PanelSubMenu subMenu;
    public o_2 dialog;

    public SubMenuDialog(PanelSubMenu subMenu) {
        this.subMenu = subMenu;
    }

    public void show(IBinder windowToken) {
        if (subMenu.getContext() == null) {
            return;
        }
        dialog = new o_2(subMenu.getContext(), 0);
        if (subMenu.menuItem != null) {
            dialog.setTitle(subMenu.menuItem.getTitle());
        }
        dialog.setOnDismissListener(d -> subMenu.dismiss(true));
        dialog.show();
    }
}
