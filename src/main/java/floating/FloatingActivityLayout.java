/*
 * Builds and animates a floating sheet for an activity. createContainer wraps the activity's view
 * in a RoundFrameLayout inside an inflated frame; addFloatingView then finds the scrim, handle,
 * content and container views and wires the drag, tap and entrance runnables to them. A dismiss
 * started by a drag, a tap, onFloatingCreate or isAnimating ends in animateToState, whose Folme
 * animations report through AnimTransitionListener to handleAnimEvent. Shared fields such as
 * animating, dragOffset and dismissDistance carry state between these paths, so
 * computeDismissDistance runs before each dismiss animation reads the distance.
 */
package floating;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import app.tasks.TaskRunnable;
import app.util.FloatingActivityHelper;
import miuix.animation.Folme;
import miuix.animation.FolmeStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.property.ViewProperty;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.floatingactivity.FloatingActivitySwitcher;
import miuix.appcompat.app.floatingactivity.ContentAnimTask;
import miuix.appcompat.app.floatingactivity.FloatingAnimations;
import miuix.appcompat.app.floatingactivity.FloatingActivityListener;
import miuix.core.util.MetricsEntry;
import miuix.core.util.ViewEffectUtils;
import miuix.core.util.WindowMetricsCache;
import miuix.internal.widget.RoundFrameLayout;
import theme.ThemeAttrs;

public final class FloatingActivityLayout extends FloatingActivityHelper {
    public final Drawable windowBackground;
    public final AppCompatActivity activity;
    /**
     * Picks the canFloat rule set and the applyExitTransition branch: 0 or any other value.
     */
    public final int mode;
    public View contentView;
    public View scrimView;
    public View sheetView;
    public View containerView;
    public RoundFrameLayout roundLayout;
    public FrameLayout.LayoutParams contentParams;
    /**
     * May be null; most call sites skip their listener call when it is.
     */
    public FloatingActivityListener listener;
    public GestureDetector gestureDetector;
    /**
     * The RoundFrameLayout from createContainer. Animations and distances use it and fall back to
     * contentView when it is null.
     */
    public View anchorView;

    public float cornerRadius;

    /**
     * Follows setFloatingMode and gates the drag handle, tap dismissal and notifyBeforeDismiss.
     */
    public boolean dragEnabled = true;
    /**
     * Full scrim opacity, chosen by theme in addFloatingView; drag fading and the init animation
     * scale to it.
     */
    public float scrimAlpha = 1.0f;
    /**
     * Drag state written by DragTouchListener: downY is the press point, lastY the previous move,
     * and dragOffset the running sum of moves.
     */
    public float downY;
    public float lastY;
    public float dragOffset;
    /**
     * Translation treated as fully dismissed; set only by computeDismissDistance.
     */
    public float dismissDistance;

    /**
     * Main-thread handler that delays the TaskRunnable in isAnimating.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when animateToState starts and cleared by handleAnimEvent; blocks overlapping dismiss
     * animations and taps.
     */
    public boolean animating = false;
    /**
     * Window mode flag from addFloatingView and setWindowMode; when it is false, slides, fades,
     * the handle and the entrance are off.
     */
    public boolean enabled2 = true;

    public FloatingActivityLayout(AppCompatActivity appCompatActivity, int modeType) {
        this.mode = modeType;
        this.activity = appCompatActivity;
        // Kept so addFloatingView and setWindowMode can put the theme background back after a
        // night-mode override.
        this.windowBackground = ThemeAttrs.resolveDrawable(appCompatActivity, android.R.attr.windowBackground);
    }


    @Override
    public void setFloatingListener(FloatingActivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void addFloatingView(View view, boolean enabled) {
        View indicator = view.findViewById(2131362235);
        this.sheetView = indicator;
        this.scrimView = view.findViewById(2131361849);
        this.scrimView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // Light themes get the lighter scrim, 0.3, against 0.6 for dark ones.
        this.scrimAlpha = ThemeAttrs.resolveBoolean(view.getContext(), android.R.attr.isLightTheme, true) ? 0.3f : 0.6f;
        this.scrimView.setAlpha(this.scrimAlpha);
        this.contentView = view.findViewById(2131361851);
        this.containerView = view.findViewById(2131361850);
        this.enabled2 = enabled;
        this.gestureDetector = new GestureDetector(view.getContext(), new TapGestureListener(this));
        // The tap forwarder goes on the container only after 500 ms. The entrance is posted rather
        // than run now, and it reads view heights when it runs.
        this.containerView.postDelayed(new EntranceRunnable(this, 0), 500);
        this.sheetView.setOnTouchListener(new DragTouchListener(this, 0));
        this.contentView.post(new EntranceRunnable(this, 1));
        this.activity.getWindow().setBackgroundDrawableResource(2131100387);
        // Only a non-window layout in night mode gets the fixed ColorDrawable; every other case
        // uses the theme background.
        if (!this.enabled2 && this.activity.getResources().getConfiguration().isNightModeActive()) {
            this.contentView.setBackground(new ColorDrawable(-16777216));
        } else {
            this.contentView.setBackground(this.windowBackground);
        }
        // The handle shows only when dragging and window mode are both on.
        if (this.dragEnabled && this.enabled2) {
            this.sheetView.setVisibility(View.VISIBLE);
            return;
        }
        this.sheetView.setVisibility(View.GONE);
    }

    @Override
    public void onFloatingCreate() {
        // notifyBeforeDismiss repeats the !FloatingActivitySwitcher.active check, so this guard only adds the enabled2
        // condition.
        if (this.enabled2 && !FloatingActivitySwitcher.active) {
            notifyBeforeDismiss();
        }
        // A blocked dismiss animates to state 4 unless an animation is already running; the
        // distance is measured first because animateToState reads it.
        if (isDismissBlocked()) {
            if (!animating) {
                computeDismissDistance();
                if (this.listener != null) {
                    this.listener.b();
                }
                animateToState(4, true);
            }
        } else {
            // Otherwise the activity gets q(). Only when FloatingActivitySwitcher.active holds is one of five transition
            // pairs picked, from D.m(), FloatingActivitySwitcher.isTaskRoot(activity) and b_2.i(activity).
            this.activity.q();
            if (FloatingActivitySwitcher.active) {
                if (this.activity.D.m()) {
                    if (FloatingActivitySwitcher.isTaskRoot(this.activity)) {
                        if (ViewEffectUtils.isPortrait(this.activity)) {
                            this.activity.overridePendingTransition(2130772032, 2130772040);
                        } else {
                            this.activity.overridePendingTransition(2130772033, 2130772041);
                        }
                    } else {
                        if (ViewEffectUtils.isPortrait(this.activity)) {
                            this.activity.overridePendingTransition(2130772031, 2130772039);
                        } else {
                            this.activity.overridePendingTransition(2130772034, 2130772042);
                        }
                    }
                } else {
                    this.activity.overridePendingTransition(2130772029, 2130772030);
                }
            }
        }
        // Runs on both paths, but it acts only when neither FloatingActivitySwitcher.active nor enabled2 holds.
        applyExitTransition();
    }

    public void notifyBeforeDismiss() {
        // Calls listener.e only outside switcher mode and with dragging enabled; a null listener
        // makes this a no-op.
        if (!FloatingActivitySwitcher.active && this.listener != null && this.dragEnabled) {
            this.listener.e(this.activity);
        }
    }

    public boolean isDismissBlocked() {
        // True in window mode when no listener is set or listener.c() returns true, so callers
        // animate instead of finishing at once. Outside window mode it is always false.
        return this.enabled2 && (this.listener == null || this.listener.c());
    }

    public void computeDismissDistance() {
        // This is the distance from the target's rest place to past the container: a 1000 px
        // container and a 600 px target give 200 + 600 = 800. Integer division drops an odd half
        // pixel.
        View target = this.anchorView != null ? this.anchorView : this.contentView;
        int target_height = target.getHeight();
        int scrim_height = this.containerView.getHeight();
        this.dismissDistance = ((scrim_height - target_height) / 2) + target_height;
    }

    @Override
    public void onFloatingShow() {
        // Hides the content with View.GONE; updateFloatingLayout makes it visible again.
        this.contentView.setVisibility(8);
    }

    @Override
    public void onFloatingDismiss() {
        // Only the scrim is hidden; the content is left as it is.
        this.scrimView.setVisibility(8);
    }

    @Override
    public void updateFloatingLayout() {
        this.contentView.setVisibility(0);
    }

    @Override
    public ViewGroup.LayoutParams getFloatingLayoutParams() {
        // Null until createContainer has run.
        return this.contentParams;
    }

    @Override
    public View getFloatingView() {
        return this.contentView;
    }

    @Override
    public ViewGroup createContainer(View view, boolean isFloating0) {
        AppCompatActivity appCompatActivity = this.activity;
        // The inflated frame becomes the returned container. Its sheet view only supplies layout
        // params and is removed below.
        ViewGroup empty = (ViewGroup) View.inflate(appCompatActivity, 2131558517, null);

        View sheet = empty.findViewById(2131361851);
        View indicator = empty.findViewById(2131362235);
        // The indicator moves from the inflated frame into the given view. If that view is not a
        // ViewGroup, the indicator ends up in neither.
        if (indicator != null && (indicator.getParent() instanceof ViewGroup)) {
            ((ViewGroup) indicator.getParent()).removeView(indicator);
        }
        if ((view instanceof ViewGroup)) {
            ((ViewGroup) view).addView(indicator);
        }
        ViewGroup.LayoutParams layoutParams = sheet.getLayoutParams();
        // Both branches below overwrite width and height, so only gravity 17 lasts from this
        // constructor.
        this.contentParams = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height, 17);
        boolean isFloating1 = isFloating0;
        // A non-floating container fills its parent (-1, MATCH_PARENT); a floating one wraps its
        // content (-2, WRAP_CONTENT).
        if (!isFloating1) {
            this.contentParams.width = -1;
            this.contentParams.height = -1;
        } else {
            this.contentParams.height = -2;
            this.contentParams.width = -2;
        }
        empty.removeView(sheet);
        // The view is detached from any old parent first, because addView throws for a child that
        // already has one.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        this.cornerRadius = appCompatActivity.getResources().getDimensionPixelSize(2131165595);
        this.roundLayout = new RoundFrameLayout(appCompatActivity);
        this.roundLayout.setLayoutParams(this.contentParams);
        this.roundLayout.addView(view);
        // Only floating containers get rounded corners.
        this.roundLayout.setRadius(isFloating1 ? this.cornerRadius : 0.0f);
        this.roundLayout.invalidate();
        // In window mode the round layout starts invisible, and AlphaRunnable puts its earlier
        // alpha back 90 ms later.
        if (this.enabled2) {
            float alpha = this.roundLayout.getAlpha();
            this.roundLayout.setAlpha(0.0f);
            this.roundLayout.postDelayed(new AlphaRunnable(this, alpha), 90L);
        }
        empty.addView(this.roundLayout);
        // From here on, animations and distances use the round layout instead of the content view.
        this.anchorView = this.roundLayout;
        return empty;
    }

    @Override
    public boolean isFloatingMode() {
        return true;
    }

    @Override
    public boolean canFloat() {
        switch (mode) {
            // Mode 0 needs a smallest screen width of at least 600. Then flags equal to 8195 or
            // lacking bit 0x2000 pass, or else a size of at least 747 tall and over 670 wide does:
            // 700 x 800 passes, 670 x 800 fails.
            case 0:
                AppCompatActivity appCompatActivity = this.activity;
                MetricsEntry metricsEntry = WindowMetricsCache.getMetricsForConfig(appCompatActivity, null);
                if (WindowMetricsCache.getSmallestScreenWidth(appCompatActivity) >= 600) {
                    int checkType = metricsEntry.windowFlags;
                    if (checkType == 8195 || (checkType & 0x2000) == 0) {
                        return true;
                    }
                    Point size = metricsEntry.size;
                    if (size.y >= 747 && size.x > 670) {
                        return true;
                    }
                }
                return false;
            default:
                // Other modes skip the width check: flags 0, 8195 or 4099 pass at once, and any
                // other flags need the same 747-by-670 size test.
                MetricsEntry metricsEntry2 = WindowMetricsCache.getMetricsForConfig(this.activity, null);
                int checkType2 = metricsEntry2.windowFlags;
                if (checkType2 != 0 && checkType2 != 8195 && checkType2 != 4099) {
                    Point size2 = metricsEntry2.size;
                    if (size2.y < 747 || size2.x <= 670) {
                        return false;
                    }
                }
                return true;
        }
    }

    @Override
    public void setFloatingMode(boolean isFloatingMode) {
        // Sets only dragEnabled and the handle; sheetView must already be set by addFloatingView.
        this.dragEnabled = isFloatingMode;
        if (isFloatingMode && enabled2) {
            this.sheetView.setVisibility(View.VISIBLE);
        } else {
            this.sheetView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setWindowMode(boolean isWindowMode) {
        this.enabled2 = isWindowMode;
        AppCompatActivity appCompatActivity = this.activity;
        // Activities whose intent fails the hasMiuiFlag test are made translucent on every call.
        if (!ViewEffectUtils.hasMiuiFlag(appCompatActivity.getIntent())) {
            appCompatActivity.setTranslucent(true);
        }
        // Each view below is updated only when it is already set; the scrim also needs
        // listener.i() to return true.
        if (this.scrimView != null && this.listener.i()) {
            this.scrimView.setVisibility(isWindowMode ? View.VISIBLE : View.GONE);
        }
        if (this.roundLayout != null) {
            this.cornerRadius = appCompatActivity.getResources().getDimensionPixelSize(2131165595);
            this.roundLayout.setRadius(isWindowMode ? this.cornerRadius : 0.0f);
            this.roundLayout.invalidate();
        }
        if (this.contentView != null) {
            Resources resources = appCompatActivity.getResources();
            // This follows the same background rule as addFloatingView: only non-window mode at
            // night gets the fixed ColorDrawable.
            if (isWindowMode || !resources.getConfiguration().isNightModeActive()) {
                this.contentView.setBackground(this.windowBackground);
            } else {
                this.contentView.setBackground(new ColorDrawable(-16777216));
            }
        }
        if (this.sheetView != null) {
            if (this.dragEnabled && this.enabled2) {
                this.sheetView.setVisibility(View.VISIBLE);
            } else {
                this.sheetView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void startSlideIn() {
        // Slides the content in from -200 on X to 0, and startSlideOut takes it back to -200; both
        // run only in window mode.
        if (this.enabled2) {
            FolmeStyle state = Folme.useAt(this.contentView).state();
            AnimConfig animConfig = FloatingAnimations.config(0);
            state.setTo(ViewProperty.TRANSLATION_X, -200).to(new AnimState().add(ViewProperty.TRANSLATION_X, 0), animConfig);
        }
    }

    @Override
    public void startSlideOut() {
        if (this.enabled2) {
            FolmeStyle state = Folme.useAt(this.contentView).state();
            AnimConfig animConfig = FloatingAnimations.config(0);
            state.to(new AnimState().add(ViewProperty.TRANSLATION_X, -200.0), animConfig);
        }
    }

    @Override
    public void resetContentAnim() {
        if (this.enabled2) {
            View cView = this.contentView;
            // A view that is attached is reset now; otherwise a ContentAnimTask is posted to the
            // view's queue.
            if (cView.isAttachedToWindow()) {
                FloatingAnimations.reset(cView);
            } else {
                cView.post(new ContentAnimTask(cView, 0));
            }
        }
    }

    @Override
    public boolean isAnimating() {
        // With FloatingActivitySwitcher.active set, a blocked dismiss plays state 3. Otherwise the activity finishes through
        // q() and FloatingActivitySwitcher.finish.
        if (FloatingActivitySwitcher.active) {
            WeakReference<FloatingActivityLayout> weakRefOwner = new WeakReference<>(this);
            WeakReference<AppCompatActivity> weakRefActivity = new WeakReference<>(this.activity);
            FloatingActivityLayout owner = weakRefOwner.get();
            AppCompatActivity ctx = weakRefActivity.get();
            if (owner != null) {
                if (owner.isDismissBlocked()) {
                    if (!owner.animating) {
                        owner.computeDismissDistance();
                        if (owner.listener != null) {
                            owner.listener.b();
                        }
                        owner.animateToState(3, true);
                    }
                } else if (ctx != null) {
                    ctx.q();
                    FloatingActivitySwitcher.finish(ctx, owner.enabled2);
                }
            }
        } else if (this.enabled2) {
            notifyBeforeDismiss();
            TaskRunnable runnable = new TaskRunnable();
            runnable.arg1 = new WeakReference<>(this);
            runnable.arg2 = new WeakReference<>(this.activity);
            this.handler.postDelayed(runnable, 110);
        } else {
            // Otherwise the activity gets q() at once, followed by the exit transition.
            this.activity.q();
            applyExitTransition();
        }
        // Returns true on every path.
        return true;
    }

    public void applyExitTransition() {
        AppCompatActivity appCompatActivity = this.activity;
        // Both branches override the transition only when FloatingActivitySwitcher.active and enabled2 are both false and
        // FloatingActivitySwitcher.taskId is non-negative.
        switch (mode) {

            case 0:
                if (!FloatingActivitySwitcher.active && !this.enabled2) {
                    if (FloatingActivitySwitcher.taskId(appCompatActivity) >= 0) {
                        appCompatActivity.overridePendingTransition(2130772043, 2130772044);
                    } else {
                        return;
                    }
                }
                break;
            default:
                if (!FloatingActivitySwitcher.active && !this.enabled2) {
                    if (FloatingActivitySwitcher.taskId(appCompatActivity) >= 0) {
                        appCompatActivity.overridePendingTransition(2130772043, 2130772044);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    public static void handleAnimEvent(FloatingActivityLayout owner, Object obj) {
        // Dispatches on the object's string, matching the "dismiss" and "init" names
        // animateToState gives its states. Dismiss ends in q(), either through CallbackRunnable
        // mode 2 posted on the scrim or directly; init runs mode 1. Every call clears animating,
        // whatever the string.
        if (TextUtils.equals("dismiss", obj.toString())) {
            View view = owner.scrimView;
            if (view != null) {
                view.post(new CallbackRunnable(owner, 2));
            } else {
                owner.activity.q();
            }
        } else if (TextUtils.equals("init", obj.toString())) {
            CallbackRunnable runnable = new CallbackRunnable(owner, 1);
            View view2 = owner.scrimView;
            if (view2 != null) {
                view2.post(runnable);
            } else {
                runnable.run();
            }
        }
        owner.animating = false;
    }

    public void animateToState(int state, boolean dismiss) {
        // Off the main thread the call is re-sent unchanged through ShowHideRunnable and
        // runOnUiThread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            ShowHideRunnable runnable = new ShowHideRunnable(this, dismiss, state);
            this.activity.runOnUiThread(runnable);
            return;
        }
        String strState;
        // A dismiss is ignored while another animation runs; a non-dismiss call always starts.
        if (!this.animating || !dismiss) {
            this.animating = true;
            float entranceOffset = 0.0f;
            int dragDistance = 0;
            // A dismiss slides to dismissDistance with scrim alpha 0, truncating 800.6 to 800;
            // otherwise the target slides back to 0 and the scrim returns to scrimAlpha.
            if (dismiss) {
                dragDistance = (int) this.dismissDistance;
                strState = "dismiss";
            } else {
                entranceOffset = this.scrimAlpha;
                strState = "init";
            }
            AnimConfig animConf1 = FloatingAnimations.config(dismiss ? 2 : 1);
            AnimTransitionListener listener = new AnimTransitionListener();
            listener.triggered = false;
            listener.owner = new WeakReference<>(this);
            // Only dismiss listeners may fire the early mode 0 callback, at 60% of the distance.
            listener.canTrigger = dismiss;
            listener.threshold = dragDistance;
            animConf1.addListeners(listener);

            AnimState slideAnim = new AnimState(strState).add(ViewProperty.TRANSLATION_Y, dragDistance);
            AnimState alphaAnim = new AnimState(strState).add(ViewProperty.ALPHA, entranceOffset);
            View targetView = this.anchorView != null ? this.anchorView : this.contentView;
            Folme.useAt(targetView).state().to(slideAnim, animConf1);
            Folme.useAt(this.scrimView).state().to(alphaAnim);
        }
    }

}
