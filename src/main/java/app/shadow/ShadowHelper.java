/*
 * Keeps one view's shadow settings and the clip-children state of its first two ancestors.
 * configure resolves the colour for dark or light mode, converts offsets and radius to pixels and
 * loads them into shadowPaint. updateParentClipping switches the shadow on or off, disabling or
 * restoring ancestor clipping, and pushes the new state through applyShadowToView.
 */
package app.shadow;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import miuix.core.util.ViewEffectUtils;
import miuix.core.util.NativeShadow;
import miuix.core.util.DimensionUtils;

/**
 * Holds one view's shadow colour, offsets and radius. It applies them through NativeShadow when
 * useNativeShadow is set, and otherwise invalidates the view so it redraws with shadowPaint.
 */
public class ShadowHelper {
    public int shadowColor;
    public boolean attached;
    public boolean[] clipChildren;
    public float shadowDx = 0.0F;
    public float shadowDy = 0.0F;
    public float shadowRadius = 0.0F;
    public final RectF shadowBounds;
    public final Paint shadowPaint;
    public final Context context;
    public ShadowConfig shadowConfig;
    public boolean darkMode;
    public boolean useNativeShadow;
    public float density = 0.0F;

    public ShadowHelper(Context context, ShadowConfig shadowConfig, boolean darkMode) {
        this.shadowBounds = new RectF();
        this.shadowPaint = new Paint();
        this.attached = false;
        this.context = context;
        this.shadowConfig = shadowConfig;
        this.darkMode = darkMode;
        // Fixed for the helper's life: the native path needs getMiuiOsVersionCode() of at least 2
        // and NativeShadow.available.
        this.useNativeShadow = ViewEffectUtils.getMiuiOsVersionCode() >= 2 && NativeShadow.available;
        // Because configure runs in this constructor, a subclass override of updateShadowParams is
        // already called here, before the subclass constructor body runs.
        this.configure(darkMode, context.getResources().getDisplayMetrics().density, shadowConfig);
    }

    /**
     * Pass true to attach the shadow and false to detach it. The flag is stored before
     * applyShadowToView so that call sees the new state.
     */
    public final void updateParentClipping(View view, boolean clipping) {
        this.attached = clipping;

        this.applyShadowToView(view);
        if (!this.attached) {
            // Restore the clipping state saved for the first two parents.
            if (this.clipChildren != null && this.clipChildren.length >= 2) {
                for(int i = 0; i < 2; ++i) {
                    ViewParent parent = view.getParent();
                    // Stops at the root; saved flags beyond that level are not applied.
                    if (parent == null) {
                        break;
                    }

                    ((ViewGroup)parent).setClipChildren(this.clipChildren[i]);
                    view = (View)parent;
                }
            }

            // Cleared so a repeated detach does nothing and the next attach saves fresh values.
            this.clipChildren = null;
        } else {
            // Let the shadow draw outside the view by disabling clipping on the first two parents.
            this.clipChildren = new boolean[2];

            for(int i = 0; i < 2; ++i) {
                ViewParent parent = view.getParent();
                if (parent == null) {
                    break;
                }

                ViewGroup parentVG = (ViewGroup)parent;
                // Each parent's prior flag is saved before clipping is disabled so detach can
                // restore it. With only one parent, clipChildren[1] keeps its default false and is
                // never used.
                this.clipChildren[i] = parentVG.getClipChildren();
                parentVG.setClipChildren(false);
                view = (View)parent;
            }
        }
    }

    /**
     * Converts the config's offsets and radius to pixels with density. ShadowHelperLegacy
     * overrides this to refresh the paint's shadow layer as well.
     */
    public void updateShadowParams(float density, ShadowConfig shadowConfig) {
        this.shadowDx = DimensionUtils.toPixels(density, shadowConfig.offsetX);
        this.shadowDy = DimensionUtils.toPixels(density, shadowConfig.offsetY);
        this.shadowRadius = DimensionUtils.toPixels(density, shadowConfig.radius);
    }

    /**
     * Only the native path reads attached: detaching sets a zero colour and zero offsets, while
     * the fallback path just invalidates so the view redraws.
     */
    public final void applyShadowToView(View view) {
        if (this.useNativeShadow) {
            if (this.attached) {
                NativeShadow.set(view, this.shadowColor, this.shadowDx, this.shadowDy, this.shadowRadius, this.shadowConfig.spread, this.shadowConfig.mode);
            } else {
                NativeShadow.set(view, 0, 0.0F, 0.0F, 0.0F);
            }
        } else {
            view.invalidate();
        }

    }

    public final void configure(boolean darkMode, float density, ShadowConfig shadowConfig) {
        this.shadowColor = darkMode ? shadowConfig.darkColor : shadowConfig.lightColor;
        this.shadowPaint.setColor(this.shadowColor);
        if (this.density != density) {
            this.density = density;
        }

        // Params are converted before setShadowLayer so the paint receives the new radius and
        // offsets.
        this.updateShadowParams(density, shadowConfig);
        this.shadowPaint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor);
    }
}
