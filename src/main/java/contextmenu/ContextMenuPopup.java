/*
 * Implements Android's ContextMenu on top of BaseMenu. Each header setter passes exactly one of a
 * title resource, title text, icon resource, icon drawable or view to setHeaderInternal, zeroes
 * the rest, and returns this for chaining. close also dismisses the list popup reachable through
 * the attached PopupDismissListener.
 */
package contextmenu;

import menu.BaseMenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;

import app.crashlog.MonitorConfigManager;

import miuix.appcompat.widget.ListPopupWindow;

public final class ContextMenuPopup extends BaseMenu implements ContextMenu {
    public PopupDismissListener popup;

    public final ContextMenu setHeaderIcon(Drawable drawable) {
        ((BaseMenu) this).setHeaderInternal(0, null, 0, drawable, null);
        return this;
    }

    public final ContextMenu setHeaderTitle(CharSequence charSequence) {
        ((BaseMenu) this).setHeaderInternal(0, charSequence, 0, null, null);
        return this;
    }

    public final ContextMenu setHeaderIcon(int i) {
        ((BaseMenu) this).setHeaderInternal(0, null, i, null, null);
        return this;
    }

    public final ContextMenu setHeaderTitle(int i) {
        ((BaseMenu) this).setHeaderInternal(i, null, 0, null, null);
        return this;
    }

    /**
     * Closes the menu, then dismisses the ListPopupWindow held in popupWindow.extra. Both
     * references are nulled, so a repeat close only closes the menu.
     */
    @Override
    public final void close() {
        ((BaseMenu) this).close(true);
        PopupDismissListener popupDismissListener = this.popup;
        if (popupDismissListener != null) {
            MonitorConfigManager monitorConfigManager = popupDismissListener.popupWindow;
            if (monitorConfigManager != null) {
                ((ListPopupWindow) monitorConfigManager.extra).dismiss();
                popupDismissListener.popupWindow = null;
            }
            this.popup = null;
        }
    }

    @Override
    public final ContextMenu setHeaderView(View view) {
        ((BaseMenu) this).setHeaderInternal(0, null, 0, null, view);
        return this;
    }

    public ContextMenuPopup(Context context) {
        super(context);
    }
}
