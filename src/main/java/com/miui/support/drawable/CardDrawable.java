/*
 * Android Drawable that fills a rounded rectangle in one solid color, reports fixed padding and
 * can supply a path-based outline, on top of whatever CardStateDrawable draws. Values come either
 * from a CardDrawableState passed to the constructor or from XML attributes read in inflate. Both
 * routes set the fields, then push them into the paint, the padding rect and the radius, then call
 * updateConstantState so that cardState, which getConstantState returns, matches the drawable.
 * draw rebuilds the shared path from bounds and radii on every visible call, and getOutline reuses
 * that same path when outlineEnabled is set.
 */
package com.miui.support.drawable;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import app.attr.ThemeAttrIds;
import app.drawable.CardDrawableState;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CardDrawable extends CardStateDrawable {
    public int backgroundColor;
    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public int paddingBottom;
    /**
     * State object handed out by getConstantState; updateConstantState refreshes it in place
     * rather than replacing it, which is why it can be final.
     */
    public final CardDrawableState cardState;
    public int cardRadius;
    public boolean outlineEnabled = true;
    public final Paint paint = new Paint();
    public final Rect padding = new Rect();

    /**
     * Starts from a fresh state with outlineEnabled set; the other fields keep their defaults
     * until inflate fills them.
     */
    public CardDrawable() {
        CardDrawableState cardDrawableState = new CardDrawableState();
        cardDrawableState.outlineEnabled = true;
        this.cardState = cardDrawableState;
    }

    public CardDrawable(CardDrawableState cardDrawableState, Resources resources) {
        super(cardDrawableState, resources);
        // Builds its own CardDrawableState from the given one instead of keeping the argument, so
        // later updateConstantState writes land in this drawable's own state object.
        this.cardState = new CardDrawableState(cardDrawableState);
        this.paint.setStyle(Paint.Style.FILL);
        this.backgroundColor = cardDrawableState.backgroundColor;
        this.paddingLeft = cardDrawableState.paddingLeft;
        this.paddingRight = cardDrawableState.paddingRight;
        this.paddingTop = cardDrawableState.paddingTop;
        this.paddingBottom = cardDrawableState.paddingBottom;
        this.cardRadius = cardDrawableState.cardRadius;
        this.cornerType = cardDrawableState.cornerType;
        this.outlineEnabled = cardDrawableState.outlineEnabled;
        // Rect.set takes left, top, right, bottom, so top comes before right here.
        this.padding.set(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
        this.paint.setColor(this.backgroundColor);
        // radius is written both on this drawable and on baseState so that the inherited state
        // reads the same corner radius as the card.
        this.radius = this.cardRadius;
        this.baseState.radius = this.cardRadius;
        setMRadi(this.cardRadius, this.cornerType);
        invalidateSelf();
        // Must run last, after every field above is set, so the state holds the final values.
        updateConstantState();
    }

    // Copies the current values into the shared constant state.
    public final void updateConstantState() {
        // Besides the card fields, this also writes the inherited tint color, radius and per-state
        // alpha values, so the state carries all of them.
        int i = this.backgroundColor;
        CardDrawableState cardDrawableState = this.cardState;
        cardDrawableState.backgroundColor = i;
        cardDrawableState.cardRadius = this.cardRadius;
        cardDrawableState.paddingLeft = this.paddingLeft;
        cardDrawableState.paddingTop = this.paddingTop;
        cardDrawableState.paddingRight = this.paddingRight;
        cardDrawableState.paddingBottom = this.paddingBottom;
        cardDrawableState.cornerType = this.cornerType;
        cardDrawableState.outlineEnabled = this.outlineEnabled;
        cardDrawableState.tintColor = tintColor;
        cardDrawableState.radius = radius;
        cardDrawableState.normalAlpha = normalAlpha;
        cardDrawableState.pressedAlpha = pressedAlpha;
        cardDrawableState.hoveredAlpha = hoveredAlpha;
        cardDrawableState.hoveredCheckedAlpha = hoveredCheckedAlpha;
        cardDrawableState.focusedAlpha = focusedAlpha;
        cardDrawableState.activatedAlpha = activatedAlpha;
        cardDrawableState.checkedAlpha = checkedAlpha;
    }

    @Override
    public final ConstantState getConstantState() {
        return this.cardState;
    }

    @Override
    public final int getOpacity() {
        return 0;
    }

    @Override
    public final void getOutline(Outline outline) {
        // With the outline disabled, the inherited outline is used; otherwise the outline follows
        // the rounded path that draw last built.
        if (!this.outlineEnabled) {
            super.getOutline(outline);
        } else {
            outline.setPath(path);
        }
    }

    @Override
    public final boolean getPadding(Rect rect) {
        // Always reports the configured padding and returns true, so callers apply it even when
        // all four sides are zero.
        rect.set(this.padding);
        return true;
    }

    @Override
    public final void inflate(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
        super.inflate(resources, xmlPullParser, attributeSet, theme);
        // With a theme, attributes are resolved through it so that theme references work; without
        // one they come straight from resources. Indices 0 to 7 below are positions in
        // ThemeAttrIds.attrIdsSecond.
        TypedArray obtainAttributes = theme != null ? theme.obtainStyledAttributes(attributeSet, ThemeAttrIds.attrIdsSecond, 0, 0) : resources.obtainAttributes(attributeSet, ThemeAttrIds.attrIdsSecond);
        this.paint.setStyle(Paint.Style.FILL);
        this.backgroundColor = obtainAttributes.getColor(0, -16777216);
        this.paddingLeft = obtainAttributes.getDimensionPixelSize(3, 0);
        this.paddingRight = obtainAttributes.getDimensionPixelSize(4, 0);
        this.paddingTop = obtainAttributes.getDimensionPixelSize(5, 0);
        this.paddingBottom = obtainAttributes.getDimensionPixelSize(2, 0);
        this.cardRadius = obtainAttributes.getDimensionPixelSize(1, 0);
        this.cornerType = obtainAttributes.getInteger(6, 0);
        // outlineEnabled defaults to true when the attribute is absent, matching the no-argument
        // constructor.
        this.outlineEnabled = obtainAttributes.getBoolean(7, true);
        this.padding.set(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
        this.paint.setColor(this.backgroundColor);
        this.radius = this.cardRadius;
        this.baseState.radius = this.cardRadius;
        setMRadi(this.cardRadius, this.cornerType);
        invalidateSelf();
        updateConstantState();
        // recycle comes after every read from obtainAttributes, since a TypedArray must not be
        // read once recycled.
        obtainAttributes.recycle();
    }

    @Override
    public final void draw(Canvas canvas) {
        if (isVisible()) {
            Path path = this.path;
            // The path is reset and rebuilt on each visible draw so it tracks the current bounds
            // and radii; getOutline shares this path.
            path.reset();
            path.addRoundRect(bounds, this.radii, Path.Direction.CW);
            canvas.drawPath(path, this.paint);
        }
        // The superclass draws after the fill, so its layer sits above the card color, and it runs
        // even when the drawable is not visible.
        super.draw(canvas);
    }
}
