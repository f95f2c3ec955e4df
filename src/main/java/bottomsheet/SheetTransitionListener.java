/*
 * Ties a running transition to either a bottom sheet (kind 0) or an action bar and its overlay
 * layout (kind 1). For the sheet it moves the anchor to each animated position, may call end on
 * E0, and on completion calls o(position) when E is 2. For the action bar it keeps r0 set while
 * the transition runs and feeds each translationY update to the overlay.
 */
package bottomsheet;

import android.view.View;

import java.lang.ref.Reference;
import java.util.Collection;

import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.appcompat.internal.app.widget.ActionBarOverlayLayout;
import miuix.appcompat.internal.app.widget.ActionBarView;
import miuix.bottomsheet.BottomSheetBehavior;

public final class SheetTransitionListener extends TransitionListener {
    public final Object target;
    public final View anchor;
    public final int position;

    public SheetTransitionListener(int position, View anchor, BottomSheetBehavior target) {
        this.kind = 0;
        this.target = target;
        this.position = position;
        this.anchor = anchor;
    }

    public SheetTransitionListener(ActionBarView target, ActionBarOverlayLayout anchor, int position) {
        this.kind = 1;
        this.target = target;
        this.anchor = anchor;
        this.position = position;
    }
    public final int kind;

    @Override
    public final void onBegin(Object obj) {
        switch (kind) {
            case 0:
                ((BottomSheetBehavior) target).getClass();
                break;
            default:
                final ActionBarView actionBar = (ActionBarView) target;
                if (!actionBar.r0) {
                    actionBar.r0 = true;
                }
                break;
        }
    }

    @Override
    public final void onComplete(Object obj) {
        switch (kind) {
            case 0:
                BottomSheetBehavior sheet = (BottomSheetBehavior) target;
                if (sheet.E == 2) {
                    sheet.o(position);
                    sheet.getClass();
                }
                break;
            default:
                super.onComplete(obj);
                ((ActionBarView) target).r0 = false;
                break;
        }
    }

    @Override
    public final void onUpdate(Object obj, Collection collection) {
        switch (kind) {
            case 0: {
                UpdateInfo info = UpdateInfo.findByName(collection, "folme_key");
                if (info != null) {
                    View anchorView = anchor;
                    int top = anchorView.getTop();
                    // Offsetting by the difference puts the anchor's top exactly on the animated
                    // value; for example, top 300 and value 250 give an offset of −50.
                    anchorView.offsetTopAndBottom(info.getIntValue() - top);
                    BottomSheetBehavior sheet = (BottomSheetBehavior) target;
                    if ((sheet.E0 != null) && position == 5) {
                        Reference reference = sheet.Q;
                        if (reference != null && sheet.P != null) {
                            View qView = (View) reference.get();
                            View pView = (View) sheet.P.get();
                            // When both references hold views, end is skipped while pView's
                            // translated top is at or below qView's height minus 10. For a height
                            // of 1000, 980 returns early and 995 reaches end. A missing reference
                            // or view always reaches end.
                            if (qView != null && pView != null && !(pView.getTranslationY() + pView.getTop() > qView.getHeight() - 10)) {
                                return;
                            }
                        }
                        sheet.E0.end();
                    }
                }
                break;
            }
            default: {
                UpdateInfo info = UpdateInfo.findByName(collection, View.TRANSLATION_Y.getName());
                if (info != null) {
                    float translationY = info.getFloatValue();
                    // The top passed on is position minus the translation, truncated toward zero;
                    // for example, position 200 and translationY 50.7 give 149.
                    int top = (int) (position - translationY);
                    ((ActionBarOverlayLayout) anchor).o(top, 0);
                }
                break;
            }
        }
    }
}
