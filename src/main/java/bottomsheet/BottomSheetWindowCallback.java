/*
 * Adapts a BottomSheetView to the dark-mode callback interface. It looks up the sheet's token for
 * the dark or light case, decides a boolean from the sheet's own setting or a theme attribute, and
 * swaps the sheet's background.
 */
package bottomsheet;

import app.util.UploadLogTaskManager;

import theme.ThemeAttrs;

import miuix.bottomsheet.BottomSheetView;

import miuix.core.util.MaterialTokenData;
import miuix.core.util.MaterialTokenHolder;

public final class BottomSheetWindowCallback implements miuix.view.DarkModeCallback {
    public final BottomSheetView sheet;

    public BottomSheetWindowCallback(BottomSheetView sheet) {
        this.sheet = sheet;
    }

    /**
     * Returns the token slot of the dark or light entry in sheet.p, or null if either level is missing.
     */
    @Override
    public final UploadLogTaskManager a(boolean dark) {
        MaterialTokenHolder holder = sheet.p;
        if (holder != null) {
            MaterialTokenData data = holder.pickToken(dark);
            if (data != null) {
                return data.tokenSlot;
            }
        }
        return null;
    }

    @Override
    public final boolean i() {
        // A positive sheet.u overrides the theme: 1 yields true and 2 or more yields false. Zero
        // or a negative value falls back to the theme attribute, with true passed as the fallback.
        BottomSheetView sheet = this.sheet;
        int u = sheet.u;
        if ((u > 0 ? 1 : 0) != 0) {
            if (u == 1) {
                return true;
            }
            return false;
        }
        return ThemeAttrs.resolveBoolean(sheet.getContext(), 2130969175, true);
    }

    @Override
    public final void j(boolean dark) {
    }

    @Override
    public final void n(boolean dark) {
        BottomSheetView sheet = this.sheet;
        if (dark) {
            sheet.setBackground(sheet.r);
        } else {
            sheet.setBackground(sheet.m);
        }
        // Invalidating forces a redraw with the new background.
        sheet.invalidate();
    }
}
