package menu;

/** A menu of a menu panel; submenus lead back to their root menu, which close() shuts. */
public class PreloadSession {
    public boolean closed;

    public PreloadSession getRootMenu() {
        return this;
    }

    public void close(boolean allMenus) {
        closed = true;
    }
}
