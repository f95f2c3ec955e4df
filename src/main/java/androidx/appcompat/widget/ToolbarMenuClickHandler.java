package androidx.appcompat.widget;

/** Marks a toolbar-menu click handler (the click itself arrives through miuix's e_2). */
public interface ToolbarMenuClickHandler {
}
