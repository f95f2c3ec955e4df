package menu;

/** Told when a menu closes; allMenusAreClosing is true when its whole menu tree closes. */
public interface MenuCallback {
    void onCloseMenu(BaseMenu menu, boolean allMenusAreClosing);
}
