package panelmenu;

/** Asked to open a submenu; false when there is none. */
public interface SubMenuCallback {
    boolean attachMenu(PanelSubMenu subMenu);
}
