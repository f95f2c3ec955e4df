package compat;

/** A menu item of the app's own menu framework (core's SupportMenuItem). */
public interface MenuItemImpl extends androidx.core.internal.view.SupportMenuItem {
}
