/*
 * Runs one of many unrelated small jobs, chosen by taskId, on the object held in payload. Each
 * case casts payload to the type that job expects, so a taskId paired with the wrong payload fails
 * with ClassCastException only when run() executes. Some jobs prune week-old SQLite rows while
 * holding the helper's lock, schedule or reset app config refreshes, move event batches between
 * stores, or replay cached events. Others are UI follow-ups: sheet settling, list auto-scroll
 * steps, fragment callbacks and window insets. The sheet and auto-scroll cases post a runner again
 * on the view's animation queue so the work continues frame by frame.
 */
package app.tasks;

import app.ai.callback.AbilityNode;
import app.ai.callback.EventManager;
import app.ai.callback.FeatureGate;
import app.ai.callback.FlagHolder;
import app.ai.callback.MessageBatch;
import app.ai.callback.PopupLayoutHelper;
import app.ai.callback.PubSubManager;
import app.ai.callback.UploadExecutor;
import app.ai.format.TextHelper;
import app.channel.ChannelSender;
import app.channel.OtMonitorDbManager;
import app.channel.ProfilerMonitorDbManager;
import app.config.AppConfigEntry;
import app.config.AppConfigHolder;
import app.config.AppConfigRegistry;
import app.config.UploadConfig;
import app.crashlog.CrashLogConfigManager;
import app.database.AppDataDbHelper;
import app.database.IntArrayPair;
import app.lifecycle.ComponentCallbacksDispatcher;
import app.log.OneTrackUtil;
import app.runtime.TrackCallback;
import app.util.FloatingActivityHelper;
import admonitor.AdMonitorUploadScheduler;
import bottomsheet.SheetScrollState;
import anim.AnimatorPair;
import insets.InsetsApplier;
import drag.DragHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AnimationUtils;
import android.widget.OverScroller;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PendingStateView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import reflect.ReflectionUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.TransitionVisibility;
import androidx.fragment.app.PendingFragmentOperation;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import miuix.appcompat.internal.widget.DialogRootView;
import miuix.bottomsheet.BottomSheetBehavior;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskRunner implements Runnable {
    /**
     * Selects the case in run(); values 0 to 28 each have a case, and any other value takes the
     * default insets case.
     */
    public final int taskId;
    /**
     * Object the selected job acts on; its runtime type must match the cast in that job's case.
     */
    public final Object payload;

    /**
     * Nothing checks that taskId and payload match here; a mismatch only shows up when run()
     * casts.
     */
    public TaskRunner(int taskId, Object payload) {
        this.taskId = taskId;
        this.payload = payload;
    }

    // Always runs task 0; the int argument is ignored.
    public TaskRunner(ChannelSender sender, int unused) {
        this.taskId = 0;
        this.payload = sender;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0:
                Object channel = ((ChannelSender) payload).channel;
                return;
            case 1:
                ((DragHelper) payload).setState(0);
                return;
            case 2:
                try {
                    // Class.forName with initialize=true loads these classes through the context's
                    // class loader and runs their static initializers, so that work is already
                    // done when they are first used.
                    Context ctx = (Context) payload;
                    ClassLoader cl = ctx.getClassLoader();
                    Class.forName(android.widget.FrameLayout.class.getName(), true, cl);
                    Class.forName(android.widget.LinearLayout.class.getName(), true, cl);
                    Class.forName(android.widget.ImageView.class.getName(), true, cl);
                    Class.forName(android.widget.TextView.class.getName(), true, cl);
                    Class.forName(android.widget.Button.class.getName(), true, cl);
                    Class.forName(miuix.springback.view.SpringBackLayout.class.getName(), true, cl);
                    Class.forName(android.content.res.TypedArray.class.getName(), true, cl);
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
                // The second group has its own try, so a class missing from the first group does
                // not stop these from loading.
                try {
                    Context ctx = (Context) payload;
                    ClassLoader cl = ctx.getClassLoader();
                    Class.forName(miuix.appcompat.internal.app.widget.ActionBarOverlayLayout.class.getName(), true, cl);
                    Class.forName(miuix.appcompat.internal.app.widget.ActionBarContainer.class.getName(), true, cl);
                    Class.forName(androidx.appcompat.app.AppCompatDelegate.class.getName(), true, cl);
                    Class.forName(miuix.animation.controller.AnimState.class.getName(), true, cl);
                    Class.forName(miuix.animation.base.AnimConfig.class.getName(), true, cl);
                    Class.forName(app.ui.toolbar.CollapsingTitleHelper.class.getName(), true, cl);
                    Class.forName(app.ui.toolbar.ToolbarTextHelper.class.getName(), true, cl);
                    Class.forName(miuix.appcompat.internal.app.widget.CollapseTabContainer.class.getName(), true, cl);
                    Class.forName(miuix.appcompat.internal.app.widget.ExpandTabContainer.class.getName(), true, cl);
                    Class.forName(miuix.appcompat.internal.app.widget.SecondaryCollapseTabContainer.class.getName(), true, cl);
                    Class.forName(miuix.appcompat.internal.app.widget.SecondaryExpandTabContainer.class.getName(), true, cl);
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
                return;
            case 3:
                // A null helper skips pruning entirely and leaves the counter untouched.
                AppDataDbHelper monitorDb = (AppDataDbHelper) ((IntArrayPair) payload).dbHelper;
                if (monitorDb != null) {
                    // Locking on the helper serializes this pruning with any other code that
                    // synchronizes on the same helper object.
                    synchronized (monitorDb) {
                        Cursor cursor = null;
                        try {
                            SQLiteDatabase db = ((AppDataDbHelper) ((IntArrayPair) payload).dbHelper).getWritableDatabase();
                            String deleteCondition = "timestamp < ? ";
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            // Calendar fields 6, 11, 12 and 13 are DAY_OF_YEAR, HOUR_OF_DAY,
                            // MINUTE and SECOND, so the cutoff is 00:00:00 seven days back; for
                            // example, a run on day 100 at 15:30 gives day 93 at midnight, and the
                            // lenient Calendar rolls a result before day 1 into the previous year.
                            calendar.set(6, calendar.get(6) - 7);
                            calendar.set(11, 0);
                            calendar.set(12, 0);
                            calendar.set(13, 0);
                            String[] deleteArgs = new String[1];
                            deleteArgs[0] = Long.toString(calendar.getTimeInMillis());
                            // The query only finds out whether any row is older than the cutoff,
                            // so the delete and counter update run only when there is something to
                            // remove.
                            cursor = db.query("monitor", new String[]{"timestamp"}, deleteCondition,
                                    deleteArgs, null, null, "timestamp ASC");
                            if (cursor.getCount() != 0) {
                                int count = db.delete("monitor", deleteCondition, deleteArgs);
                                OneTrackUtil.logDebug("AdMonitorManager", "*** deleted obsolete ad monitor count=" + count);
                                if (count > 0) {
                                    // Lowers the shared row counter by the deleted count; for
                                    // example, 120 remaining and 20 deleted leaves 100.
                                    long remains = ((AtomicLong) ((IntArrayPair) payload).remaining).addAndGet(-count);
                                    OneTrackUtil.logDebug("AdMonitorManager", "delete obsolete ad monitor success, remains=" + remains);
                                } else {
                                    long remains = ((AtomicLong) ((IntArrayPair) payload).remaining).get();
                                    OneTrackUtil.logDebug("AdMonitorManager", "delete obsolete ad monitor failed, remains=" + remains);
                                }
                            } else {
                                long remains = ((AtomicLong) ((IntArrayPair) payload).remaining).get();
                                OneTrackUtil.logDebug("AdMonitorManager", "no obsolete ad monitor record, remains=" + remains);
                            }
                        } catch (Exception e) {
                            OneTrackUtil.logError("AdMonitorManager", "remove obsolete ad monitor failed with " + e.getMessage());
                        } finally {
                            // Runs on success and on failure; cursor is still null here if
                            // getWritableDatabase or the query threw.
                            OneTrackUtil.closeQuietly(cursor);
                        }
                    }
                }
                return;
            case 4:
                DialogRootView decorView = (DialogRootView) ((ComponentCallbacksDispatcher) payload).owner;
                // Layout is requested only when flag a is set and the view is still attached to a
                // window.
                if (decorView.a && decorView.isAttachedToWindow()) {
                    decorView.requestLayout();
                }
                return;
            case 5:
                SheetScrollState scroller = (SheetScrollState) payload;
                // Cleared first, which marks that no frame callback is pending, so the check
                // further down can post this job again.
                scroller.scheduled = false;
                BottomSheetBehavior sheet = (BottomSheetBehavior) scroller.sheet;
                DragHelper dh = sheet.G;
                if (dh != null) {
                    // The OverScroller moves the target view only while the helper is in state 2.
                    if (dh.state == 2) {
                        OverScroller scroller2 = dh.scroller;
                        // computeScrollOffset advances the scroller and returns false once it has
                        // finished; the offset is the scroller position minus the view's current
                        // left or top, so currX 40 with left 30 shifts the view by 10.
                        boolean settling = scroller2.computeScrollOffset();
                        int x = scroller2.getCurrX();
                        int y = scroller2.getCurrY();
                        int dx = x - dh.target.getLeft();
                        int dy = y - dh.target.getTop();
                        if (dx != 0) {
                            dh.target.offsetLeftAndRight(dx);
                        }
                        if (dy != 0) {
                            dh.target.offsetTopAndBottom(dy);
                        }
                        // The behavior's f() is called only after the view has actually moved.
                        if (dx != 0 || dy != 0) {
                            ((BottomSheetBehavior) dh.holder.behavior).f();
                        }
                        // If the final position is reached while the scroller still reports
                        // progress, the scroller is aborted so the finish step below runs in this
                        // same frame.
                        if (settling && x == scroller2.getFinalX() && y == scroller2.getFinalY()) {
                            scroller2.abortAnimation();
                            settling = false;
                        }
                        if (!settling) {
                            // When scrolling ends, the helper's flingTask is posted to its host
                            // view.
                            dh.host.post(dh.flingTask);
                        }
                    }
                    // The state is read again after the step above; if it is still 2, the sheet
                    // job is posted for the next animation frame.
                    boolean continueScroll = dh.state == 2;
                    if (continueScroll) {
                        // No post happens when P or the object it holds is null, or when a post is
                        // already pending; the scheduled flag set after posting prevents a second
                        // post.
                        if (sheet.P == null
                                || sheet.P.get() == null
                                || scroller.scheduled) {
                            return;
                        }
                        View target = (View) sheet.P.get();
                        Runnable op = (TaskRunner) scroller.task;
                        target.postOnAnimation(op);
                        scroller.scheduled = true;
                        return;
                    }
                }
                // Reached when there is no helper or it has left state 2; a sheet whose E is 2 is
                // then passed to o(0).
                int state = sheet.E;
                if (state == 2) {
                    sheet.o(0);
                }
                return;
            case 6:
                OneTrackUtil.logDebug("AppConfigUpdater", "checkAppConfigVersion start");
                JSONObject jsonObject = (JSONObject) payload;
                // Compares each server-listed app config version with the cached one and schedules
                // a delayed refresh for entries that are newer; a missing config array does
                // nothing.
                JSONArray arr = jsonObject.optJSONArray("config");
                if (arr != null) {
                    for (int index = 0; index < arr.length(); index++) {
                        JSONObject obj = arr.optJSONObject(index);
                        // A null array element gives an empty appId, which the isEmpty check below
                        // skips.
                        String appId = obj == null ? "" : obj.optString("appId");
                        OneTrackUtil.logDebug("AppConfigUpdater", "appId: " + appId);
                        if (!TextUtils.isEmpty(appId)) {
                            int version = obj == null ? 0 : obj.optInt("version");
                            AppConfigEntry cache = AppConfigHolder.instance.findConfig(appId);
                            // md5 holds the locally cached version and stays 0 when there is no
                            // cache, so any positive server version counts as newer.
                            int md5 = 0;
                            if (cache != null && cache.config != null) {
                                md5 = cache.config.optInt("version");
                            }
                            Long thirty = (Long) AppConfigRegistry.nextUpdateTimes.get(appId);
                            // An update is allowed when no next time is recorded, when that time
                            // has passed, or when it lies more than 30 minutes (1800000 ms) ahead;
                            // for example, 10 minutes ahead blocks the update and 45 minutes ahead
                            // allows it.
                            boolean canUpdate = thirty == null
                                    || thirty - System.currentTimeMillis() < 0L
                                    || thirty - System.currentTimeMillis() > 1800000L;
                            ConcurrentHashMap<String, Boolean> map = AppConfigRegistry.scheduling;
                            // get is reached only after containsKey succeeds, so a missing entry
                            // reads as not scheduled.
                            boolean isScheduled = map.containsKey(appId) && map.get(appId);
                            OneTrackUtil.logDebug("AppConfigUpdater", "local version: " + md5
                                    + ", server version: " + version
                                    + ", canUpdate: " + canUpdate + ", isScheduling: "
                                    + isScheduled);
                            // Skips the entry when the server version is missing or not newer,
                            // when the time window blocks it, or when a refresh is already
                            // scheduled.
                            if (version <= 0 || version <= md5 || !canUpdate || isScheduled) {
                                continue;
                            }
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = appId;
                            // The delay is uniform in [0, 1800000) ms; for example, Math.random()
                            // returning 0.5 gives 900000 ms.
                            long delayMillis = (long) (Math.random() * 1800000.0);
                            OneTrackUtil.logDebug("AppConfigUpdater", "the message will be handled after " + delayMillis + " ms");
                            AppConfigRegistry.handler.sendMessageDelayed(msg, delayMillis);
                            // Marks the app as scheduling so later passes skip it until the flag
                            // is set back to false, as case 7 does.
                            map.put(appId, true);
                        }
                    }
                }
                return;
            case 7:
                // Drops the stored config for one package and clears its scheduling flag, so case
                // 6 can schedule that package again.
                String packageName = (String) payload;
                AppConfigRegistry.removeConfigs(Arrays.asList(packageName));
                AppConfigRegistry.scheduling.put(packageName, false);
                return;
            case 8:
                // Moves event batches from the event store into the pub-sub store, for at most 100
                // rounds, or 1000 when debug mode is on.
                int maxIterations = 100;
                int iteration = 0;
                try {
                    while (true) {
                        // Checked on every round, so turning debug mode on during the loop raises
                        // the cap to 1000.
                        if (OneTrackUtil.debugMode) {
                            maxIterations = 1000;
                        }
                        if (iteration >= maxIterations) {
                            return;
                        }
                        MessageBatch collected = EventManager.getInstance().collectEvents();
                        if (collected == null || collected.messages.size() == 0) {
                            OneTrackUtil.logDebug("TransformChannelManager", "OTToPS,need transform data is null");
                            return;
                        }

                        // The batch is filtered through PopupLayoutHelper with the payload before
                        // it is saved.
                        PopupLayoutHelper.removeEventsWithoutApp((PopupLayoutHelper) payload, collected);

                        PubSubManager psManager = PubSubManager.getInstance();
                        boolean add = psManager.saveMessageBatch(collected);
                        OneTrackUtil.logDebug("TransformChannelManager", "addTransformDataToDB success:" + add);
                        // Source rows are deleted only after the batch is saved, so a failed save
                        // leaves them in place for a later run; a delete count of 0 is only
                        // logged.
                        if (add) {
                            int deleted = EventManager.getInstance().deleteByIds(collected.ids);
                            if (deleted == 0) {
                                OneTrackUtil.logDebug("TransformChannelManager", "删除数据不成功，deleted：" + deleted);
                            }
                        }
                        // A persistent batch ends the transfer; otherwise the next round collects
                        // another batch.
                        if (collected.persistent) {
                            OneTrackUtil.logDebug("TransformChannelManager", "No more records ");
                            return;
                        }
                        ++iteration;
                    }
                } catch (Exception e) {
                    // Any exception ends the transfer for this run and is only logged.
                    OneTrackUtil.logDebug("TransformChannelManager", "pSDBToOTDB e：" + e.getMessage());
                }
                return;
            case 9:
                FlagHolder outer = (FlagHolder) payload;
                // The first run only sets the flag; the refresh runs on the second and every later
                // run.
                if (outer.value.get()) {
                    UploadConfig.getInstance();
                    UploadConfig.refresh();
                }
                outer.value.set(true);
                return;
            case 10:
                Intent intent = (Intent) payload;
                String action3 = intent.getAction();
                if (action3.equals("android.intent.action.SCREEN_OFF")
                        || action3.equals("android.intent.action.SCREEN_ON")) {
                    OneTrackUtil.logDebug("EventManager", "screen on/off");
                    // SCREEN_ON maps to flag 0 and SCREEN_OFF to 2, then both update the worker
                    // queue and reschedule the ad monitor upload; other actions are ignored.
                    int flag = action3.equals("android.intent.action.SCREEN_ON") ? 0 : 2;
                    UploadExecutor.workerQueue.applyScreenState(flag, false);
                    AdMonitorUploadScheduler.getInstance().scheduleUpload(false);
                }
                return;
            case 11:
                try {
                    // Cached events are replayed through the payload callback by their eventName
                    // and data fields; a null or empty list goes straight to setUploading.
                    List<JSONObject> events = FeatureGate.loadCachedEvents();
                    if (events != null && events.size() > 0) {
                        OneTrackUtil.logDebug("NetworkAccessManager", "cache file has "
                                + events.size() + " events, start to upload");
                        for (JSONObject eventObj: events) {
                            String eventName = eventObj.optString("eventName");
                            String data = eventObj.optString("data");
                            ((TrackCallback) payload).onEvent(eventName, data);
                        }
                    }
                    FeatureGate.setUploading(true);
                } catch (Exception e) {
                    TextHelper.logExceptionMessage(e, new StringBuilder("cta event error: "), "NetworkAccessManager");
                }
                FeatureGate.uploading = false;
                return;
            case 12:
                // Same seven-day cutoff as case 3 but on the events table; here, when no rows
                // match, neither the counter nor the log is touched.
                AppDataDbHelper eventsDb = (AppDataDbHelper) ((AbilityNode) payload).dbHelper;
                if (eventsDb == null) {
                    return;
                }
                synchronized (eventsDb) {
                    Cursor cursor2 = null;
                    try {
                        SQLiteDatabase db = ((AppDataDbHelper) ((AbilityNode) payload).dbHelper).getWritableDatabase();
                        String deleteCondition = "timestamp < ? ";
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        calendar.set(6, calendar.get(6) - 7);
                        calendar.set(11, 0);
                        calendar.set(12, 0);
                        calendar.set(13, 0);
                        String[] deleteArgs = new String[1];
                        deleteArgs[0] = Long.toString(calendar.getTimeInMillis());
                        cursor2 = db.query("events", new String[]{"timestamp"}, deleteCondition,
                                deleteArgs, null, null, "timestamp ASC");
                        if (cursor2.getCount() != 0) {
                            int count = db.delete("events", deleteCondition, deleteArgs);
                            if (count > 0) {
                                long remaining = ((AtomicLong) ((AbilityNode) payload).remaining).addAndGet(-count);
                                OneTrackUtil.logInfo("SystemImpCacheManager", "*** delete obsolete record success, remains=" + remaining);
                            } else {
                                long remaining = ((AtomicLong) ((AbilityNode) payload).remaining).get();
                                OneTrackUtil.logInfo("SystemImpCacheManager", "*** delete obsolete record failed, remains=" + remaining);
                            }
                        }
                    } catch (Exception e) {
                        OneTrackUtil.logInfo("SystemImpCacheManager", "remove obsolete messages failed with " + e);
                    } finally {
                        // Errors from close are swallowed so they cannot escape the finally block
                        // and replace an earlier exception.
                        if (cursor2 != null) {
                            try {
                                cursor2.close();
                            } catch (Exception e2) {
                                // ignore
                            }
                        }
                    }
                }
                return;
            case 13:
                fetchRemoteConfig();
                return;
            case 14:
                deleteObsoleteStats();
                return;
            case 15:
                try {
                    ((ComponentActivity) payload).onBackPressed();
                } catch (IllegalStateException ise) {
                    // Only the state-loss exception raised after onSaveInstanceState is swallowed;
                    // any other IllegalStateException is rethrown to the caller.
                    if (!TextUtils.equals(ise.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw ise;
                    }
                }
                return;
            case 16:
                PendingStateView stateView = (PendingStateView) payload;
                // The pending state is cleared before drawableStateChanged, so the view recomputes
                // its drawable state without it.
                stateView.pendingState = null;
                stateView.drawableStateChanged();
                return;
            case 17:
                Toolbar toolbarOuter = (Toolbar) payload;
                toolbarOuter.showOverflowMenu();
                return;
            case 18:
                MotionLayout motionLayout = (MotionLayout) payload;
                // The layout's saved state (its private StateCache) is applied once it can take it.
                try {
                    // mStateCache is private, so it is read and its apply method invoked by
                    // reflection; a reflective failure is logged and the state is not applied.
                    Object stateCache = ReflectionUtils.getFieldValue(motionLayout, MotionLayout.class, "mStateCache");
                    ReflectionUtils.callObjectMethod(stateCache.getClass(), stateCache, "apply", new Class<?>[0]);
                } catch (ReflectiveOperationException e) {
                    OneTrackUtil.logErrorWithThrowable("MotionLayout", "apply state failed", e);
                }
                return;
            case 19:
                advanceFling();
                return;
            case 20:
                androidx.fragment.app.FragmentAnimationEnd animationEnd = (androidx.fragment.app.FragmentAnimationEnd) payload;
                // The view's transition in the container ends before the completion callback runs.
                animationEnd.container.endViewTransition(animationEnd.view);
                animationEnd.completion.onComplete();
                return;
            case 21:
                ArrayList states = (ArrayList) payload;
                // 4 is View.INVISIBLE, applied to the listed views.
                TransitionVisibility.setVisibility(states, 4);
                return;
            case 22:
                DialogFragment dialog2 = (DialogFragment) payload;
                // The fragment is its own dismiss listener, so its onDismiss receives the current
                // dialog, which getDialog returns as null when there is none.
                DialogInterface.OnDismissListener lis = dialog2;
                Dialog dialog = dialog2.getDialog();
                lis.onDismiss(dialog);
                return;
            case 23:
                PendingFragmentOperation operation = (PendingFragmentOperation) payload;
                operation.complete();
                return;
            case 24:
                executePendingTransactions();
                return;
            case 25:
                notifyFocusableAvailable();
                return;
            case 26:
                invalidateLayoutManager();
                return;
            case 27:
                startAnimators();
                return;
            case 28:
                addProfilerRecord();
                return;
            default: {
                InsetsApplier insetsOuter = (InsetsApplier) payload;
                // Any taskId outside 0 to 28 lands here; insets are applied only when the decor
                // view has root insets, which are null while it is detached.
                View decor = insetsOuter.window.getDecorView();
                WindowInsets rootInsets = decor.getRootWindowInsets();
                if (rootInsets != null) {
                    insetsOuter.applyInsets(rootInsets);
                }
                return;
            }
        }
    }

    /**
     * Fetches the remote log config and passes the parsed JSON to checkAndUploadConfig; empty text
     * returns early, and a parse error is logged.
     */
    private void fetchRemoteConfig() {
        CrashLogConfigManager outer = (CrashLogConfigManager) this.payload;
        try {
            String remoteLogConfig = CrashLogConfigManager.fetchRemoteLogConfig(outer);
            OneTrackUtil.logDebug("OTLogConfigManager", "remoteLogConfig: " + remoteLogConfig);
            if (TextUtils.isEmpty(remoteLogConfig)) {
                return;
            }
            CrashLogConfigManager.checkAndUploadConfig(outer, new JSONObject(remoteLogConfig));
        } catch (JSONException e) {
            OneTrackUtil.logErrorWithThrowable("OTLogConfigManager", "waitAndFetch error, e:", e);
        } finally {
            // Runs on every path, including the early return and the parse error, so the
            // upload-log looper is always told to quit.
            FloatingActivityHelper.quitUploadLogLooper();
        }
    }

    /**
     * Deletes app_stats and event_stats rows whose date is before the string from
     * getDateStringOffset(7), while holding the helper's lock; any exception, including a failed
     * cast, is logged.
     */
    private void deleteObsoleteStats() {
        try {
            OtMonitorDbManager otMonitorDbManager = (OtMonitorDbManager) this.payload;
            synchronized ((AppDataDbHelper) otMonitorDbManager.holder) {
                SQLiteDatabase writableDatabase2 = ((AppDataDbHelper) ((OtMonitorDbManager) this.payload).holder).getWritableDatabase();
                writableDatabase2.delete("app_stats", "date < ?", new String[]{String.valueOf(OneTrackUtil.getDateStringOffset(7))});
                writableDatabase2.delete("event_stats", "date < ?", new String[]{String.valueOf(OneTrackUtil.getDateStringOffset(7))});
            }
        } catch (Exception e) {
            TextHelper.logExceptionMessage(e, new StringBuilder("removeObsoleteInfo error: "), "OTMonitorDBManager");
        }
    }

    /**
     * Performs one frame of list auto-scroll: it stops when not animating, when the ramp has
     * passed its stop time plus rampDownMs, or when the list cannot scroll; otherwise it scrolls
     * and posts itself again.
     */
    private void advanceFling() {
        androidx.core.widget.ListAutoScroller behavior = (androidx.core.widget.ListAutoScroller) this.payload;
        if (!behavior.animating) {
            return;
        }
        androidx.core.widget.AutoScrollRamp scroller = behavior.ramp;
        // A restart sets the ramp start to now with no stop time and sets lastDeltaTime, so the
        // zero check below passes.
        if (behavior.restartRamp) {
            behavior.restartRamp = false;
            long startTime = scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
            scroller.stopTime = -1L;
            scroller.lastDeltaTime = startTime;
            scroller.stopValue = 0.5F;
        }
        if ((scroller.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownMs) || !behavior.canScroll()) {
            behavior.animating = false;
            return;
        }
        // A single ACTION_CANCEL at (0, 0) is sent to the target, so touch handling already under
        // way there is cancelled once.
        if (behavior.cancelListTouch) {
            behavior.cancelListTouch = false;
            long now = SystemClock.uptimeMillis();
            MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            behavior.target.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
        // lastDeltaTime is 0 only if the ramp was never started, and no delta can be measured from
        // that.
        if (scroller.lastDeltaTime == 0) {
            throw new RuntimeException("Cannot compute scroll delta before calling start()");
        }
        long currTime = AnimationUtils.currentAnimationTimeMillis();
        float t = scroller.valueAt(currTime);
        // -4t² + 4t is 0 at t=0 and t=1 and peaks at 1 when t=0.5; for example, t=0.25 gives 0.75.
        float interp = -4.0f * t * t + 4.0f * t;
        long dt = currTime - scroller.lastDeltaTime;
        scroller.lastDeltaTime = currTime;
        // The step is interp × elapsed ms × velocity; for example, 0.75 × 16 × 2 = 24, and the int
        // cast then truncates toward zero.
        float dv = interp * dt * scroller.velocity;
        int scrollBy = (int) dv;
        behavior.list.scrollListBy(scrollBy);
        // Posting this same runner on the animation queue repeats the step each frame until one of
        // the stop checks above returns.
        behavior.target.postOnAnimation(this);
    }

    private void executePendingTransactions() {
        ((FragmentManager) this.payload).executePendingTransactions();
    }

    private void notifyFocusableAvailable() {
        ListFragment listFragment = (ListFragment) this.payload;
        ViewGroup viewGroup = listFragment.getListView();
        // The list view reports itself as a focusable view through its own focusableViewAvailable,
        // which passes the notice up to its parents.
        viewGroup.focusableViewAvailable(viewGroup);
    }

    private void invalidateLayoutManager() {
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) this.payload;
        layoutManager.getClass();
    }

    /**
     * Each of the two animators is started only if it is not already running, so a repeated run
     * does not restart either one.
     */
    private void startAnimators() {
        AnimatorPair pair = (AnimatorPair) this.payload;
        if (!pair.first.isRunning()) {
            pair.first.start();
        }
        if (!pair.second.isRunning()) {
            pair.second.start();
        }
    }

    private void addProfilerRecord() {
        try {
            // The payload map is stored under the date string from getDateStringOffset(0); a wrong
            // payload type or a failed store is logged, not thrown.
            ProfilerMonitorDbManager.getInstance().addExceedDiscardInfo(OneTrackUtil.getDateStringOffset(0), (HashMap) this.payload);
        } catch (Exception e) {
            TextHelper.logExceptionMessage(e, new StringBuilder("addRecordInfo failed with "), "ProfilerMonitorExecutor");
        }
    }
}
