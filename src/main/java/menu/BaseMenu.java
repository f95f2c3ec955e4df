package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * A menu whose item-change notifications can be held back: while suppressChanges is set, a change
 * is only remembered in pendingChanges.
 */
public class BaseMenu extends MenuBuilder {
    public boolean suppressChanges;
    public boolean pendingChanges;

    public BaseMenu(Context context) {
        super(context);
    }

    /** Sets the header: a view replaces title and icon; resource ids win over the given values. */
    public void setHeaderInternal(int titleRes, CharSequence title, int iconRes, Drawable icon, View view) {
        if (view != null) {
            setHeaderViewInt(view);
            return;
        }
        if (titleRes > 0) {
            setHeaderTitleInt(titleRes);
        } else if (title != null) {
            setHeaderTitleInt(title);
        }
        if (iconRes > 0) {
            setHeaderIconInt(iconRes);
        } else if (icon != null) {
            setHeaderIconInt(icon);
        }
    }

    @Override
    public void onItemsChanged(boolean structureChanged) {
        if (suppressChanges) {
            pendingChanges = true;
            return;
        }
        super.onItemsChanged(structureChanged);
    }
}
