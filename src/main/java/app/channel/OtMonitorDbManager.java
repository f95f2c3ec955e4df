/*
 * Serves many unrelated callbacks through one untyped holder field whose runtime type depends on
 * the constructor or factory used. Most instance methods cast holder to the type they need, so an
 * instance works only for the callback it was built for. On the database side holder is an
 * AppDataDbHelper: getInstance lazily builds one shared manager for universal_ot_monitor_db, and
 * the static helpers read app_stats and event_stats rows keyed by app_id and date. Other paths
 * treat holder as a MaterialToken, button, broadcast receiver, activity delegate, toolbar or date
 * picker.
 */
package app.channel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import android.content.BroadcastReceiver;
import androidx.appcompat.app.ActivityCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ViewUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;


import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import miuix.appcompat.widget.Button;
import miuix.pickerwidget.date.Calendar;
import miuix.pickerwidget.widget.DateTimePicker;
import miuix.pickerwidget.widget.NumberPicker;
import miuix.pickerwidget.widget.ValueChangeListener;
import miuix.smooth.SmoothContainerDrawable2;
import miuix.theme.token.MaterialToken;
import miuix.view.DarkModeCallback;

import app.ai.format.TextHelper;
import app.context.AppUtil;
import app.database.AppDataDbHelper;
import app.database.IntArrayPair;
import app.log.ExecutorUtil;
import app.log.OneTrackUtil;
import app.tasks.TaskRunner;
import app.util.UploadLogTaskManager;
import theme.BlendStyle;

public final class OtMonitorDbManager implements OnApplyWindowInsetsListener, MenuBuilder.Callback, androidx.profileinstaller.ProfileInstallDiagnostics, DarkModeCallback, ValueChangeListener {
    /**
     * Set once by getInstance; being volatile, the unlocked read in getInstance sees a manager
     * whose holder is already assigned.
     */
    public static volatile OtMonitorDbManager INSTANCE;
    /**
     * Untyped target of the instance methods; its runtime type is fixed by whichever constructor
     * or factory built this object, and each casting method assumes its own type.
     */
    public Object holder;

    public OtMonitorDbManager(Object holder) {
        this.holder = holder;
    }

    /**
     * Builds a MaterialToken from argument 10 as holder and sets its b to the fixed bottomsheet
     * string and its c to tokenKey; applyTokenValues and applyColorTokens later fill in this same
     * token.
     */
    public OtMonitorDbManager(String tokenKey) {
        MaterialToken materialToken = new MaterialToken(10);
        this.holder = materialToken;
        materialToken.b = "bottomsheet-default";
        materialToken.c = tokenKey;
    }

    /**
     * Only type 14 sets a holder: a LinkedHashMap with capacity 0, load factor 0.75 and access
     * order (true), so iteration runs from least to most recently accessed entry. Every other type
     * leaves holder null.
     */
    public OtMonitorDbManager(int type) {
        switch (type) {
            default: {
                this.holder = null;
                break;
            }
            case 14: {
                this.holder = new LinkedHashMap(0, 0.75f, true);
            }
        }
    }

    /**
     * Returns the count column of the first event_stats row matching appId, date and event, with
     * date bound as String.valueOf(date); it returns 0 when no row matches or the query throws.
     */
    public static int getEventStatsCount(int date, SQLiteDatabase database, String appId, String event) {
        Cursor cursor = null;
        int count;
        try {
            try {
                cursor = database.query("event_stats", new String[]{"count"}, "app_id = ? AND date = ? AND event = ?", new String[]{appId, String.valueOf(date), event}, null, null, null);
                // Only the first matching row is read; any further matches are ignored, and a
                // missing count column throws into the catch below.
                count = cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("count")) : 0;
            }
            catch (Exception exception) {
                OneTrackUtil.logError("OTMonitorDBManager", "getEventStatsRecordCount error: " + exception.getMessage());
                // The finally block still closes the cursor after this early return.
                return 0;
            }
        } finally {
            OneTrackUtil.closeCursor(cursor);
        }
        return count;
    }

    /**
     * Follows the same pattern as getEventStatsCount but on app_stats, matched on app_id, date,
     * stage and reason; it yields 0 when there is no row or an error occurs.
     */
    public static int getAppStatsCount(SQLiteDatabase database, String appId, int date, String stage, String reason) {
        Cursor cursor = null;
        int count;
        try {
            try {
                cursor = database.query("app_stats", new String[]{"count"}, "app_id = ? AND date = ? AND stage = ? AND reason = ?", new String[]{appId, String.valueOf(date), stage, reason}, null, null, null);
                count = cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("count")) : 0;
            }
            catch (Exception exception) {
                OneTrackUtil.logError("OTMonitorDBManager", "getAppStatsRecordCount error: " + exception.getMessage());
                return 0;
            }
        } finally {
            OneTrackUtil.closeCursor(cursor);
        }
        return count;
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once INSTANCE is set, and the
     * second check under the class lock stops two racing threads from each building a manager.
     */
    public static OtMonitorDbManager getInstance() {
        if (INSTANCE == null) {
            synchronized (OtMonitorDbManager.class) {
                if (INSTANCE == null) {
                    OtMonitorDbManager otMonitorDBManager = new OtMonitorDbManager();
                    // The singleton's holder is an AppDataDbHelper for universal_ot_monitor_db,
                    // which deleteMonitorInfo and MonitorInfoLoader later cast back.
                    otMonitorDBManager.holder = new AppDataDbHelper(AppUtil.getSafeContext(), "universal_ot_monitor_db", null, 1, 7);
                    // A TaskRunner built with 14 and this manager is queued before INSTANCE is
                    // published, so that task may start before other callers can obtain the
                    // instance.
                    ExecutorUtil.execute(new TaskRunner(14, otMonitorDBManager));
                    // Assigned last, after holder is set, so no thread can read a published
                    // manager with a null holder.
                    INSTANCE = otMonitorDBManager;
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Looks up the newest app_stats row dated strictly before getDateStringOffset(0) and returns
     * its key as Pair(date, appId). If app_stats has none or its query throws, event_stats is
     * tried the same way. The result is null when both lookups find nothing.
     */
    public static Pair getLatestStatsKey(OtMonitorDbManager manager, SQLiteDatabase database) {
        Pair eventKey = null;
        Pair key;
        Cursor cursor = null;
        try {
            String[] args = {String.valueOf(OneTrackUtil.getDateStringOffset(0))};
            // Ordering by date DESC with limit "1" returns only the newest earlier row; when
            // several app_ids share that date, whichever row SQLite returns first wins.
            cursor = database.query("app_stats", new String[]{"app_id", "date"}, "date < ? ", args, null, null, "date DESC", "1");
            if (cursor != null && cursor.moveToNext()) {
                String appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
                int date = cursor.getInt(cursor.getColumnIndexOrThrow("date"));
                key = new Pair<>(date, appId);
            } else {
                key = null;
            }
        }
        catch (Exception exception) {
            TextHelper.logExceptionMessage(exception, new StringBuilder("getKeyFromAppStats error: "), "OTMonitorDBManager");
            // A failed app_stats query falls through to the event_stats lookup instead of
            // returning.
            key = null;
        } finally {
            OneTrackUtil.closeCursor(cursor);
        }
        // Fall back to the event table when no older app stats exist.
        if (key == null) {
            try {
                String[] args = {String.valueOf(OneTrackUtil.getDateStringOffset(0))};
                // The cursor variable is reused here; the earlier finally has already closed the
                // app_stats cursor.
                cursor = database.query("event_stats", new String[]{"app_id", "date"}, "date < ? ", args, null, null, "date DESC", "1");
                if (cursor != null && cursor.moveToNext()) {
                    String appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
                    int date = cursor.getInt(cursor.getColumnIndexOrThrow("date"));
                    eventKey = new Pair<>(date, appId);
                }
            }
            catch (Exception exception) {
                TextHelper.logExceptionMessage(exception, new StringBuilder("getKeyFromEventStats error: "), "OTMonitorDBManager");
            } finally {
                OneTrackUtil.closeCursor(cursor);
            }
            // eventKey stays null if the event query finds nothing or throws, so the method then
            // returns null.
            key = eventKey;
        }
        return key;
    }

    /**
     * Collects app_stats rows for one appId and date into a map from stage to an inner map of
     * reason to count. Rows read before an exception are kept, so a partial map can be returned.
     * An empty map means no rows or an immediate failure.
     */
    public static HashMap getAppStats(OtMonitorDbManager manager, SQLiteDatabase database, int date, String appId) {
        HashMap<String, HashMap<String, Integer>> hashMap = new HashMap<String, HashMap<String, Integer>>();
        Cursor cursor = null;
        try {
            // GROUP BY stage, reason yields one row per pair, so each reason is stored once under
            // its stage.
            cursor = database.query("app_stats", new String[]{"stage", "reason", "count"}, "app_id = ? AND date = ?", new String[]{appId, String.valueOf(date)}, "stage, reason", null, null);
            // If query returned null, moveToNext throws and the catch leaves the map empty.
            while (cursor.moveToNext()) {
                String stage = cursor.getString(cursor.getColumnIndexOrThrow("stage"));
                String reason = cursor.getString(cursor.getColumnIndexOrThrow("reason"));
                int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                // Example: rows (s1, r1, 3), (s1, r2, 5) and (s2, r1, 1) give {s1: {r1: 3, r2: 5},
                // s2: {r1: 1}}; the first row of each stage creates its inner map.
                if (hashMap.containsKey(stage)) {
                    hashMap.get(stage).put(reason, count);
                    continue;
                }
                HashMap<String, Integer> hashMap2 = new HashMap<String, Integer>();
                hashMap2.put(reason, count);
                hashMap.put(stage, hashMap2);
            }
        }
        catch (Exception exception) {
            TextHelper.logExceptionMessage(exception, new StringBuilder("getAppStats error: "), "OTMonitorDBManager");
        } finally {
            OneTrackUtil.closeCursor(cursor);
        }
        return hashMap;
    }

    /**
     * Collects event_stats rows for appId and date as a map from event to count. A repeated event
     * name keeps the count of the last row read. The map is partial on an exception and empty when
     * there are no rows.
     */
    public static HashMap getEventStats(OtMonitorDbManager manager, SQLiteDatabase database, int date, String appId) {
        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        Cursor cursor = null;
        try {
            cursor = database.query("event_stats", new String[]{"event", "count"}, "app_id = ? AND date = ?", new String[]{appId, String.valueOf(date)}, null, null, null);
            while (cursor.moveToNext()) {
                hashMap.put(cursor.getString(cursor.getColumnIndexOrThrow("event")), cursor.getInt(cursor.getColumnIndexOrThrow("count")));
            }
        }
        catch (Exception exception) {
            TextHelper.logExceptionMessage(exception, new StringBuilder("getEventStats error: "), "OTMonitorDBManager");
        } finally {
            OneTrackUtil.closeCursor(cursor);
        }
        return hashMap;
    }

    /**
     * Builds a manager whose holder is the given Context, separate from the database singleton.
     */
    public static OtMonitorDbManager createWithContext(Context context) {
        OtMonitorDbManager otMonitorDBManager = new OtMonitorDbManager();
        otMonitorDBManager.holder = context;
        return otMonitorDBManager;
    }

    /**
     * holder is a Button. Picks token data for state from button.h and returns its tokenSlot. If
     * that is missing but the picked data has lightTokens, it returns a new UploadLogTaskManager
     * with userId 0 wrapping them. It returns null when button.h is null or neither value is
     * present.
     */
    @Override
    public UploadLogTaskManager a(boolean state) {
        Button button = (Button)this.holder;
        miuix.core.util.MaterialTokenHolder tokenHolder = button.h;
        IntArrayPair target = null;
        if (tokenHolder == null) {
            return null;
        }
        miuix.core.util.MaterialTokenData tokenData = tokenHolder.pickToken(state);
        UploadLogTaskManager result;
        if (tokenData == null) {
            result = null;
        } else {
            result = tokenData.tokenSlot;
        }
        // pickToken is called a second time with the same state to fetch the fallback tokens.
        miuix.core.util.MaterialTokenData targetData = button.h.pickToken(state);
        if (targetData != null) {
            target = targetData.lightTokens;
        }
        // An existing tokenSlot always takes precedence; a wrapper is built only when tokenSlot is
        // absent.
        if (result == null && target != null) {
            UploadLogTaskManager created = new UploadLogTaskManager();
            created.userId = 0;
            created.builder = target;
            return created;
        }
        return result;
    }

    /**
     * Always returns null, so no drawable is supplied through this callback.
     */
    @Override
    public Drawable c() {
        return null;
    }

    /**
     * holder is a BroadcastReceiver. Maps the installer result code to its name for logging, then
     * sets the raw code as the receiver's result.
     */
    @Override
    public void onResult(int resultCode, Serializable data) {
        String message;
        switch (resultCode) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                // Unlisted codes such as 9 log an empty message but still set the result code
                // below.
                message = "";
                break;
        }
        // Codes 6, 7 and 8 log at error level with data attached as the throwable; all other codes
        // log at debug level.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", message);
        } else {
            // data must be a Throwable or null for these codes, or the cast throws before the
            // result code is set.
            Log.e("ProfileInstaller", message, (Throwable) data);
        }
        ((BroadcastReceiver)this.holder).setResultCode(resultCode);
    }

    @Override
    public void onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Returns false, so menu item selection is left to other handlers.
     */
    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return false;
    }

    /**
     * holder is a Button; returns its d flag unchanged.
     */
    @Override
    public boolean i() {
        return ((Button)this.holder).d;
    }

    @Override
    public void j(boolean value) {
    }

    /**
     * holder is an ActivityCompatDelegate. Moves delegate.t below the top inset through its margins and keeps a guard
     * view sized to that inset. The top inset is consumed when the guard exists and delegate.F is
     * false.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        WindowInsetsCompat result = insets;
        // originalTop and adjustedTop start equal; only the guard case below sets adjustedTop to
        // 0, and that difference decides whether new insets are built.
        int originalTop = insets.getSystemWindowInsetTop();
        ActivityCompatDelegate delegate = (ActivityCompatDelegate)this.holder;
        int adjustedTop = insets.getSystemWindowInsetTop();
        View targetView = delegate.t;
        boolean guardVisible;
        // Without margin layout params on delegate.t, no margins are touched and the guard is
        // hidden below.
        if (targetView != null && targetView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) delegate.t.getLayoutParams();
            boolean marginsChanged = true;
            // When delegate.t is not shown, its top margin is reset to 0 and the guard is hidden
            // instead.
            if (delegate.t.isShown()) {
                // a0 and b0 are created together on first use and reused on every later pass.
                if (delegate.a0 == null) {
                    delegate.a0 = new Rect();
                    delegate.b0 = new Rect();
                }
                Rect insetsRect = delegate.a0;
                Rect localRect = delegate.b0;
                insetsRect.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                ViewUtils.computeFitSystemWindows(delegate.y, insetsRect, localRect);
                // Read after computeFitSystemWindows, so the margins use whatever that call leaves in insetsRect.
                int top = insetsRect.top;
                int left = insetsRect.left;
                int right = insetsRect.right;
                WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(delegate.y);
                // The guard's side margins come from the root window insets of delegate.y, or 0
                // when the view has no root insets, for example when it is not attached.
                int guardLeft = rootInsets == null ? 0 : rootInsets.getSystemWindowInsetLeft();
                int guardRight = rootInsets == null ? 0 : rootInsets.getSystemWindowInsetRight();
                // marginsChanged records whether setLayoutParams must be called later; unchanged
                // margins skip that layout request.
                if (layoutParams.topMargin == top && layoutParams.leftMargin == left
                        && layoutParams.rightMargin == right) {
                    marginsChanged = false;
                } else {
                    layoutParams.topMargin = top;
                    layoutParams.leftMargin = left;
                    layoutParams.rightMargin = right;
                    marginsChanged = true;
                }
                Context context = delegate.i;
                // The guard view covers the area of the top inset above the content.
                if (top > 0 && delegate.A == null) {
                    // The guard is created GONE (8), spans the width (-1), has a height equal to
                    // the new top margin and gravity 51 (top|left), and is appended to delegate.y
                    // at index -1.
                    delegate.A = new View(context);
                    delegate.A.setVisibility(8);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, layoutParams.topMargin, 51);
                    params.leftMargin = guardLeft;
                    params.rightMargin = guardRight;
                    delegate.y.addView(delegate.A, -1, params);
                } else {
                    // An existing guard is resized only when its height or side margins differ, so
                    // repeated identical insets cause no layout request; a top of 0 shrinks its
                    // height to 0.
                    View guard = delegate.A;
                    if (guard != null) {
                        ViewGroup.MarginLayoutParams guardParams = (ViewGroup.MarginLayoutParams) guard.getLayoutParams();
                        if (guardParams.height != layoutParams.topMargin || guardParams.leftMargin != guardLeft
                                || guardParams.rightMargin != guardRight) {
                            guardParams.height = layoutParams.topMargin;
                            guardParams.leftMargin = guardLeft;
                            guardParams.rightMargin = guardRight;
                            delegate.A.setLayoutParams(guardParams);
                        }
                    }
                }
                View guard = delegate.A;
                guardVisible = guard != null;
                // The colour is set only while the guard is not yet VISIBLE (0). It picks one of
                // two colour resources by the 0x2000 light-status-bar bit of the window's system
                // UI visibility.
                if (guardVisible && guard.getVisibility() != 0) {
                    guard.setBackgroundColor((guard.getWindowSystemUiVisibility() & 0x2000) != 0
                            ? context.getColor(2131099654) : context.getColor(2131099653));
                }
                // Example: a system top inset of 80 with a guard present and F false makes
                // adjustedTop 0, so the insets passed on carry top 0 and keep left, right and
                // bottom.
                if (!delegate.F && guardVisible) {
                    adjustedTop = 0;
                }
            } else if (layoutParams.topMargin != 0) {
                // For a hidden target with a nonzero margin, the margin drops to 0 and
                // marginsChanged stays true so the params are reapplied.
                layoutParams.topMargin = 0;
                guardVisible = false;
            } else {
                guardVisible = false;
                marginsChanged = false;
            }
            if (marginsChanged) {
                delegate.t.setLayoutParams(layoutParams);
            }
        } else {
            guardVisible = false;
        }
        // Visibility is applied after all branches, so a guard left over from an earlier pass
        // becomes GONE whenever this pass finds no shown target.
        View guard = delegate.A;
        if (guard != null) {
            guard.setVisibility(guardVisible ? 0 : 8);
        }
        // A new insets object is built only when the top changed; left, right and bottom are
        // copied unchanged.
        if (originalTop != adjustedTop) {
            int left = insets.getSystemWindowInsetLeft();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder(insets);
            builder.setSystemWindowInsets(Insets.of(left, adjustedTop, right, bottom));
            result = builder.build();
        }
        // The adjusted insets go through the view's own onApplyWindowInsets. A different result
        // from the view is returned; otherwise the compat insets are returned.
        WindowInsets platformInsets = result.toWindowInsets();
        if (platformInsets != null) {
            WindowInsets dispatched = view.onApplyWindowInsets(platformInsets);
            if (!dispatched.equals(platformInsets)) {
                return WindowInsetsCompat.toWindowInsetsCompat(dispatched, view);
            }
        }
        return result;
    }

    /**
     * holder is a Toolbar. Does nothing while its overflow menu is showing.
     */
    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        Toolbar toolbar = (Toolbar)this.holder;
        if (toolbar.isOverflowMenuShowing()) {
            return;
        }
        // appcompat 1.3.1's Toolbar keeps no menu providers, so there is nothing more to prepare.
    }

    /**
     * holder is a DateTimePicker. Updates its calendar g from whichever of pickers a, b or c
     * changed, then refreshes the picker.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        DateTimePicker dateTimePicker = (DateTimePicker)this.holder;
        if (numberPicker == dateTimePicker.a) {
            // Example: moving from a previous value i of 4 to 0 gives (0 - 4 + 5) % 5 = 1, so the
            // step is +1 across the wrap. Moving from 4 to 3 gives 4, so the step is -1. Any
            // difference other than +1 modulo 5 counts as -1.
            int step = (numberPicker.getValue() - dateTimePicker.i + 5) % 5 != 1 ? -1 : 1;
            dateTimePicker.g.add(12, step);
            // i is updated after the step so the next change is measured against this value.
            dateTimePicker.i = numberPicker.getValue();
        } else {
            NumberPicker secondPicker = dateTimePicker.b;
            if (numberPicker == secondPicker) {
                dateTimePicker.g.set(18, secondPicker.getValue());
            } else {
                NumberPicker thirdPicker = dateTimePicker.c;
                if (numberPicker == thirdPicker) {
                    Calendar calendar = dateTimePicker.g;
                    int interval = dateTimePicker.h;
                    // The stored value is the picker index times h; for example, index 2 with h 15
                    // sets 30.
                    calendar.set(20, thirdPicker.getValue() * interval);
                }
            }
        }
        // These refresh calls and the accessibility event run even when numberPicker matches none
        // of a, b or c.
        dateTimePicker.b();
        dateTimePicker.f(false);
        dateTimePicker.g();
        dateTimePicker.h();
        dateTimePicker.sendAccessibilityEvent(4);
    }

    /**
     * holder is a Button. Stores dimmed in button.k and sets the background alpha to 0 when dimmed
     * or 255 otherwise. A LayerDrawable background is reduced to its layer 0, and a
     * SmoothContainerDrawable2 there to its a() drawable. With no background, only k changes and
     * the button is not invalidated.
     */
    @Override
    public void n(boolean dimmed) {
        Button button = (Button)this.holder;
        button.k = dimmed;
        Drawable background = button.getBackground();
        if (background != null) {
            if (background instanceof LayerDrawable) {
                background = ((LayerDrawable)background).getDrawable(0);
                if (background instanceof SmoothContainerDrawable2) {
                    background = ((SmoothContainerDrawable2)background).a();
                }
            }
            if (background != null) {
                background.setAlpha(button.k ? 0 : 255);
            }
            button.invalidate();
        }
    }

    /**
     * Removes the app_stats and event_stats rows for one date and appId. Synchronizing on the
     * helper serialises this with any other code locking the same helper. Failures are logged, not
     * thrown.
     */
    public void deleteMonitorInfo(int date, String appId) {
        try {
            synchronized ((AppDataDbHelper)this.holder) {
                SQLiteDatabase sQLiteDatabase = ((AppDataDbHelper)this.holder).getWritableDatabase();
                sQLiteDatabase.delete("app_stats", "date = ? AND app_id = ?", new String[]{String.valueOf(date), appId});
                sQLiteDatabase.delete("event_stats", "date = ? AND app_id = ?", new String[]{String.valueOf(date), appId});
            }
            return;
        }
        catch (Exception exception) {
            TextHelper.logExceptionMessage(exception, new StringBuilder("deleteOTMonitorInfo error: "), "OTMonitorDBManager");
            return;
        }
    }

    /**
     * holder must be a MaterialToken and values must have at least 21 entries. Indices 0 to 20 are
     * copied in order into z through T after y is set to 1. A shorter array throws
     * ArrayIndexOutOfBoundsException after some fields are already written.
     */
    public void applyTokenValues(float[] values) {
        MaterialToken materialToken = (MaterialToken)this.holder;
        materialToken.y = 1;
        materialToken.z = values[0];
        materialToken.A = values[1];
        materialToken.B = values[2];
        materialToken.C = values[3];
        materialToken.D = values[4];
        materialToken.E = values[5];
        materialToken.F = values[6];
        materialToken.G = values[7];
        materialToken.H = values[8];
        materialToken.I = values[9];
        materialToken.J = values[10];
        materialToken.K = values[11];
        materialToken.L = values[12];
        materialToken.M = values[13];
        materialToken.N = values[14];
        materialToken.O = values[15];
        materialToken.P = values[16];
        materialToken.Q = values[17];
        materialToken.R = values[18];
        materialToken.S = values[19];
        materialToken.T = values[20];
    }

    /**
     * A null blendStyle leaves the token untouched. Otherwise d is set to 1 with colors and blend
     * modes, and g is cleared. The extra pair is copied with h = 1 only when extraColors is
     * present; otherwise h = 0 and i, j, k keep their old values.
     */
    public void applyColorTokens(BlendStyle blendStyle) {
        if (blendStyle == null) {
            return;
        }
        MaterialToken materialToken = (MaterialToken)this.holder;
        materialToken.d = 1;
        materialToken.e = blendStyle.colors;
        materialToken.f = blendStyle.blendModes;
        materialToken.g = null;
        if (blendStyle.extraColors != null) {
            materialToken.h = 1;
            materialToken.i = blendStyle.extraColors;
            materialToken.j = blendStyle.extraBlendModes;
            materialToken.k = null;
        } else {
            materialToken.h = 0;
        }
    }

    /**
     * Leaves holder null; getInstance and createWithContext assign it right after construction.
     */
    public OtMonitorDbManager() {
    }

}
