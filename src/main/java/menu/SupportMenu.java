package menu;

/** A menu of the app's own menu framework (core's SupportMenu). */
public interface SupportMenu extends androidx.core.internal.view.SupportMenu {
}
