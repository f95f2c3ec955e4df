/*
 * Holds the values a CardDrawable is drawn from, so that drawables made from one state share them.
 * The copy constructor duplicates every field, both its own and the inherited ones, and both
 * newDrawable variants pass this state to a new CardDrawable.
 */
package app.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.miui.support.drawable.CardDrawable;
import com.miui.support.drawable.CardStateDrawable;

/**
 * The shared values of a CardDrawable: its colour, paddings, corner radius and type, outline
 * switch, and the state tint values.
 */
public final class CardDrawableState extends CardStateDrawable.BaseState {
    public int backgroundColor;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int cardRadius;
    public boolean outlineEnabled;

    public CardDrawableState() {
    }

    /**
     * Copies the fields declared here as well as the radius, corner type, tint and per-state alpha
     * values kept by the base state. A field added to either class must also be added here, or
     * copies will lose it.
     */
    public CardDrawableState(CardDrawableState other) {
        backgroundColor = other.backgroundColor;
        paddingLeft = other.paddingLeft;
        paddingTop = other.paddingTop;
        paddingRight = other.paddingRight;
        paddingBottom = other.paddingBottom;
        cardRadius = other.cardRadius;
        outlineEnabled = other.outlineEnabled;
        radius = other.radius;
        cornerType = other.cornerType;
        tintColor = other.tintColor;
        normalAlpha = other.normalAlpha;
        pressedAlpha = other.pressedAlpha;
        hoveredAlpha = other.hoveredAlpha;
        hoveredCheckedAlpha = other.hoveredCheckedAlpha;
        focusedAlpha = other.focusedAlpha;
        activatedAlpha = other.activatedAlpha;
        checkedAlpha = other.checkedAlpha;
    }

    @Override
    public Drawable newDrawable() {
        // No Resources object is passed here; the overload below passes the caller's.
        return new CardDrawable(this, null);
    }

    @Override
    public Drawable newDrawable(Resources resources) {
        return new CardDrawable(this, resources);
    }
}
