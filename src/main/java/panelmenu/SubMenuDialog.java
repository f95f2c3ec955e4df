package panelmenu;

import android.os.IBinder;

import miuix.appcompat.app.KeepOpenAlertDialog;

/** The dialog a submenu is shown in: titled by the item that opened it; closing it closes the submenu. */
public final class SubMenuDialog {
    public final PanelSubMenu subMenu;
    public KeepOpenAlertDialog dialog;

    public SubMenuDialog(PanelSubMenu subMenu) {
        this.subMenu = subMenu;
    }

    public void show(IBinder windowToken) {
        if (subMenu.getContext() == null) {
            return;
        }
        dialog = new KeepOpenAlertDialog(subMenu.getContext(), 0);
        if (subMenu.menuItem != null) {
            dialog.setTitle(subMenu.menuItem.getTitle());
        }
        dialog.setOnDismissListener(d -> subMenu.dismiss(true));
        dialog.show();
    }
}
