/*
 * Holds two untyped slots, primary and secondary, whose meaning depends on which constructor or
 * method set them up. The uses are: routing a debug broadcast's hint JSON to a main-looper
 * handler, caching a weakly held target, swapping the shared task executor's delegate for a dialog
 * executor and back, forwarding panel-menu events to an overlay layout's window callback, and
 * running action-mode prepare and teardown. Every method casts the fields to the types it expects,
 * so an instance must be used only with the methods that match how it was filled.
 */
package app.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

import android.view.View;

import androidx.appcompat.app.ActivityCompatDelegate;
import androidx.collection.SimpleArrayMap;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import actionmode.SupportActionMode;
import actionmode.ActionModeWrapper;

import menu.SupportMenu;
import menu.MenuWrapper;

import panelmenu.MenuCallback;
import panelmenu.PanelMenu;
import panelmenu.PanelSubMenu;
import panelmenu.SubMenuCallback;
import panelmenu.SubMenuDialog;

import app.concurrent.TaskExecutor;
import app.context.AppUtil;
import app.crashlog.MonitorConfigManager;
import reflect.ReflectionUtils;
import app.runtime.MessageHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import miuix.appcompat.internal.app.widget.ActionBarOverlayLayout;

import org.json.JSONException;
import org.json.JSONObject;

public final class CompatDelegate implements MenuCallback, SubMenuCallback {
    public static volatile CompatDelegate instance;

    public Object primary;

    public Object secondary;

    /**
     * Stores both slots exactly as given; callers pick the types the later methods will cast to.
     */
    public CompatDelegate(Object obj, Object obj2) {
        this.primary = obj;
        this.secondary = obj2;
    }

    /**
     * Keeps the object both strongly in secondary and weakly in primary, which is the layout that
     * getTarget relies on.
     */
    public CompatDelegate(Object obj) {
        this.secondary = obj;
        this.primary = new WeakReference(obj);
    }

    public CompatDelegate() {
    }

    public CompatDelegate(int i3) {
        switch (i3) {
            // Mode 4 pairs a capacity-one queue with a connection that receives this instance, so
            // at most one queued item is held at a time.
            case 4:
                this.secondary = new LinkedBlockingQueue(1);
                this.primary = new androidx.room.BinderQueueConnection(4, this);
                return;
            default:
                // Any other mode builds a main-looper handler, which parseAndSendHint later sends
                // hint messages through.
                MessageHandler handler = new MessageHandler(this, Looper.getMainLooper(), 3);

                this.primary = handler;
                // The debug broadcast carries the hint JSON under "hint".
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        parseAndSendHint(CompatDelegate.this, intent.getStringExtra("hint"));
                    }
                };
                Context context = AppUtil.appContext;
                this.secondary = context;
                // With no application context, nothing is registered and secondary stays null.
                if (context != null) {
                    try {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("com.xiaomi.onetrack.DEBUG");
                        // Only senders holding the debug-mode permission can reach the receiver; a
                        // registration failure is logged rather than thrown.
                        context.registerReceiver(receiver, intentFilter, "com.xiaomi.onetrack.permissions.DEBUG_MODE", null, 2);
                    } catch (Exception e) {
                        OneTrackUtil.logDebug("g", "registerDebugModeReceiver: " + e);
                    }
                }
                return;
        }
    }

    /**
     * Picks the text to show from the hint JSON and posts it as message 100 on the handler in
     * primary. For example, {"code":0,"success":true,"result":"ok","message":"bad"} sends "ok",
     * while code 1 or success false sends "bad".
     */
    public static void parseAndSendHint(CompatDelegate CompatDelegate, String str) {
        CompatDelegate.getClass();
        try {
            JSONObject jSONObject = new JSONObject(str);
            int optInt = jSONObject.optInt("code");
            String optString = jSONObject.optString("message");
            String optString2 = jSONObject.optString("result");
            boolean optBoolean = jSONObject.optBoolean("success");
            Message obtain = Message.obtain();
            obtain.what = 100;
            Bundle bundle = new Bundle();
            // A missing "success" key reads as false, so such payloads always fall back to the
            // message text, or to an empty string if that is missing too.
            if (optInt != 0 || !optBoolean) {
                optString2 = optString;
            }
            bundle.putString("hint", optString2);
            obtain.setData(bundle);
            Object obj = CompatDelegate.primary;
            ((MessageHandler) obj).sendMessage(obtain);
        } catch (JSONException e) {
            OneTrackUtil.logError("g", e.getMessage());
        }
    }

    /**
     * Prefers the strong copy in secondary and otherwise re-reads the weak reference in primary,
     * caching a live referent strongly again. Returns null once the referent is collected and
     * secondary is empty.
     */
    public Object getTarget() {
        Object target = this.secondary;
        if (target != null) {
            return target;
        }
        Object referent = ((WeakReference)primary).get();
        if (referent != null) {
            this.secondary = referent;
            return referent;
        }
        return null;
    }

    /**
     * Saves whatever delegate the shared executor currently has, so releaseDelegate can restore
     * it.
     */
    public void setupDelegate() {
        try {
            Object fieldValue = ReflectionUtils.getFieldValue(TaskExecutor.getInstance(), TaskExecutor.class, "delegate");
            if (fieldValue != null) {
                secondary = fieldValue;
            }
        } catch (IllegalAccessException e) {
            Log.d("MiuixDialog", "onCreate() taskExecutor get failed IllegalAccessException " + e);
        } catch (NoSuchMethodException e) {
            Log.d("MiuixDialog", "onCreate() taskExecutor get failed NoSuchMethodException " + e);
        } catch (InvocationTargetException e) {
            Log.d("MiuixDialog", "onCreate() taskExecutor get failed InvocationTargetException " + e);
        } finally {
            // This runs in finally, so the dialog executor is installed even when reading the old
            // delegate failed.
            primary = new miuix.appcompat.app.DialogTaskExecutor();
            TaskExecutor.getInstance().setDelegate((miuix.appcompat.app.DialogTaskExecutor) primary);
        }
    }

    @Override
    public void onMenuClosed(PanelMenu menu, boolean closeAll) {
        Window.Callback callback;
        PanelMenu rootMenu = menu.getRootMenu();
        // Here primary must be the overlay layout, and its j field is the window callback that
        // gets notified.
        ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) primary;

        // For a submenu, the callback is told that the root menu closed as well as the submenu.
        if (rootMenu != menu) {
            callback = actionBarOverlayLayout.j;
            if (callback != null) {
                callback.onPanelClosed(6, menu.getRootMenu());
            }
        }
        if (closeAll) {
            callback = actionBarOverlayLayout.j;
            if (callback != null) {
                callback.onPanelClosed(6, menu);
            }
            SubMenuDialog layoutDialog = actionBarOverlayLayout.I;
            if (layoutDialog != null) {
                miuix.appcompat.app.KeepOpenAlertDialog dialog = layoutDialog.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                    layoutDialog.dialog = null;
                }
                actionBarOverlayLayout.I = null;
                actionBarOverlayLayout.H = null;
            }
            SubMenuDialog subMenuDialog = (SubMenuDialog)secondary;
            if (subMenuDialog != null) {
                miuix.appcompat.app.KeepOpenAlertDialog dialog = subMenuDialog.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                    subMenuDialog.dialog = null;
                }
                secondary = null;
            }
        }
    }

    /**
     * Returns false when the layout has no window callback, so the selection goes unhandled.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        Window.Callback callback = ((ActionBarOverlayLayout)primary).j;
        if (callback != null) {
            return callback.onMenuItemSelected(6, menuItem);
        }
        return false;
    }

    /**
     * Notifies the action-mode callback through its wrapper, then resets the activity delegate's
     * action-mode UI and requests new window insets.
     */
    public void finishActionMode(SupportActionMode mode) {
        MonitorConfigManager configManager = (MonitorConfigManager)secondary;
        ActionModeWrapper wrapper = configManager.getOrCreateWrapper(mode);
        ((ActionMode.Callback)configManager.payload).onDestroyActionMode(wrapper);
        ActivityCompatDelegate delegate = (ActivityCompatDelegate)primary;
        if (delegate.u != null) {
            delegate.j.getDecorView().removeCallbacks(delegate.v);
        }
        // Any running fade is cancelled first, so only one animator drives the view; the new fade
        // hides the view and clears fadeAnimator when it ends.
        if (delegate.t != null) {
            ViewPropertyAnimatorCompat runningFade = delegate.fadeAnimator;
            if (runningFade != null) {
                runningFade.cancel();
            }
            ViewPropertyAnimatorCompat fadeOut = ViewCompat.animate(delegate.t);
            fadeOut.alpha(0.0F);
            delegate.fadeAnimator = fadeOut;
            fadeOut.setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    view.setVisibility(View.GONE);
                    delegate.fadeAnimator = null;
                }
            });
        }
        delegate.s = null;
        ViewGroup subDecor = delegate.y;
        ViewCompat.requestApplyInsets(subDecor);
        delegate.requestApplyInsets();
    }

    /**
     * Menu wrappers are cached per menu model in the manager's map, so repeated prepares for the
     * same model pass the callback the same Menu object.
     */
    public boolean prepareActionMode(SupportActionMode mode, SupportMenu menuModel) {
        ViewGroup subDecor = ((ActivityCompatDelegate)primary).y;
        ViewCompat.requestApplyInsets(subDecor);
        MonitorConfigManager configManager = (MonitorConfigManager)secondary;
        ActionModeWrapper wrapper = configManager.getOrCreateWrapper(mode);
        SimpleArrayMap cache = (SimpleArrayMap)configManager.extra;
        Menu menu = (Menu)cache.get(menuModel);
        if (menu == null) {
            menu = new MenuWrapper((Context)configManager.delegate, menuModel);
            cache.put(menuModel, menu);
        }

        return ((ActionMode.Callback)configManager.payload).onPrepareActionMode(wrapper, menu);
    }

    /**
     * Restores the delegate saved by setupDelegate or handleStop; does nothing if none was saved.
     */
    public void releaseDelegate() {
        Object obj = secondary;
        if (obj instanceof TaskExecutor) {
            TaskExecutor.getInstance().setDelegate((TaskExecutor)obj);
        }
    }

    /**
     * Re-reads the executor's delegate and, if something other than the saved one or our dialog
     * executor has been installed, remembers it as the one to restore later.
     */
    public void handleStop() {
        Object fieldValue = null;
        try {
            fieldValue = ReflectionUtils.getFieldValue(TaskExecutor.getInstance(), TaskExecutor.class, "delegate");
            if (fieldValue != null && fieldValue != secondary && fieldValue != primary) {
                secondary = fieldValue;
            }
        } catch (IllegalAccessException e) {
            Log.d("MiuixDialog", "onStop() taskExecutor get failed IllegalAccessException " + e);
        } catch (NoSuchMethodException e) {
            Log.d("MiuixDialog", "onStop() taskExecutor get failed NoSuchMethodException " + e);
        } catch (InvocationTargetException e) {
            Log.d("MiuixDialog", "onStop() taskExecutor get failed InvocationTargetException " + e);
        } finally {
            // skip only when our delegate is still installed and we are on the main thread
            if (fieldValue != (miuix.appcompat.app.DialogTaskExecutor) primary || !((TaskExecutor)TaskExecutor.getInstance().delegate).isMainThread()) {
                // If reflection threw, fieldValue is still null and cannot equal primary, so the
                // dialog executor is always reinstalled in that case.
                TaskExecutor.getInstance().setDelegate((miuix.appcompat.app.DialogTaskExecutor)primary);
            }
        }
    }

    /**
     * Registers this instance as the submenu's callback so closes and selections come back here,
     * and keeps the dialog in secondary so a full close can dismiss it.
     */
    @Override
    public boolean attachMenu(PanelSubMenu subMenu) {
        if (subMenu == null) return false;
        subMenu.setCallback(this);
        SubMenuDialog subMenuDialog = new SubMenuDialog(subMenu);
        this.secondary = subMenuDialog;
        subMenuDialog.show(null);
        return true;
    }
}
