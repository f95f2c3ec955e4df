// Stand-in for com.miui.support.drawable.CardStateDrawable (MIUI support library, not served): a
// rounded-corner drawable that lays a tint over its bounds whose alpha follows the view state
// (pressed, hovered, focused, activated, checked, normal). cornerType picks the rounded corners:
// 0 all, 1 top, 2 bottom, 3 none.
package com.miui.support.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public abstract class CardStateDrawable extends Drawable {
    /** The values a state drawable shares with its copies. */
    public abstract static class BaseState extends ConstantState {
        public int radius;
        public int cornerType;
        public int tintColor;
        public int normalAlpha;
        public int pressedAlpha;
        public int hoveredAlpha;
        public int hoveredCheckedAlpha;
        public int focusedAlpha;
        public int activatedAlpha;
        public int checkedAlpha;

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }

    public final BaseState baseState;
    public int radius;
    public int cornerType;
    public int tintColor;
    public int normalAlpha;
    public int pressedAlpha;
    public int hoveredAlpha;
    public int hoveredCheckedAlpha;
    public int focusedAlpha;
    public int activatedAlpha;
    public int checkedAlpha;
    public final Path path = new Path();
    public final RectF bounds = new RectF();
    public final float[] radii = new float[8];
    private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentAlpha;

    protected CardStateDrawable() {
        // A drawable inflated from XML starts with its own state; copies come from the subclass's state.
        this.baseState = new BaseState() {
            @Override
            public Drawable newDrawable() {
                ConstantState state = CardStateDrawable.this.getConstantState();
                return state != null && state != this ? state.newDrawable() : null;
            }
        };
    }

    protected CardStateDrawable(BaseState state, Resources resources) {
        this.baseState = state;
        this.radius = state.radius;
        this.cornerType = state.cornerType;
        this.tintColor = state.tintColor;
        this.normalAlpha = state.normalAlpha;
        this.pressedAlpha = state.pressedAlpha;
        this.hoveredAlpha = state.hoveredAlpha;
        this.hoveredCheckedAlpha = state.hoveredCheckedAlpha;
        this.focusedAlpha = state.focusedAlpha;
        this.activatedAlpha = state.activatedAlpha;
        this.checkedAlpha = state.checkedAlpha;
        this.currentAlpha = normalAlpha;
    }

    /** Sets the corner radii for radius and cornerType. */
    public void setMRadi(int radius, int cornerType) {
        float top = cornerType == 0 || cornerType == 1 ? radius : 0f;
        float bottom = cornerType == 0 || cornerType == 2 ? radius : 0f;
        radii[0] = radii[1] = radii[2] = radii[3] = top;
        radii[4] = radii[5] = radii[6] = radii[7] = bottom;
    }

    @Override
    protected void onBoundsChange(Rect rect) {
        bounds.set(rect);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false, hovered = false, focused = false, activated = false, checked = false;
        for (int s : state) {
            pressed |= s == android.R.attr.state_pressed;
            hovered |= s == android.R.attr.state_hovered;
            focused |= s == android.R.attr.state_focused;
            activated |= s == android.R.attr.state_activated;
            checked |= s == android.R.attr.state_checked;
        }
        int alpha = pressed ? pressedAlpha : hovered ? (checked ? hoveredCheckedAlpha : hoveredAlpha)
                : focused ? focusedAlpha : activated ? activatedAlpha : checked ? checkedAlpha : normalAlpha;
        if (alpha == currentAlpha) {
            return false;
        }
        currentAlpha = alpha;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (currentAlpha <= 0) {
            return;
        }
        tintPaint.setColor(tintColor);
        tintPaint.setAlpha(currentAlpha);
        Path tint = new Path();
        tint.addRoundRect(bounds, radii, Path.Direction.CW);
        canvas.drawPath(tint, tintPaint);
    }

    @Override
    public void getOutline(Outline outline) {
        Rect rect = getBounds();
        outline.setRoundRect(rect, cornerType == 3 ? 0f : radius);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        tintPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
