/*
 * Variant of ShadowHelper whose updateShadowParams also reapplies the paint's shadow layer. The
 * paint is therefore refreshed whenever offsets and radius change, including during the base
 * constructor.
 */
package app.shadow;

import android.content.Context;

public final class ShadowHelperLegacy extends ShadowHelper {
    public ShadowHelperLegacy(Context context, ShadowConfig shadowConfig, boolean darkMode) {
        super(context, shadowConfig, darkMode);
    }

    @Override
    public final void updateShadowParams(float density, ShadowConfig shadowConfig) {
        super.updateShadowParams(density, shadowConfig);
        shadowPaint.setShadowLayer(this.shadowRadius, super.shadowDx, super.shadowDy, this.shadowColor);
    }
}
