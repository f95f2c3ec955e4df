package menu;

/** Told when a menu panel closes (closeAll: the whole menu) or a submenu opens. */
public interface PanelCallback {
    void onPanelChanged(PreloadSession menu, boolean closeAll);

    boolean onPanelSelected(PreloadSession menu);
}
