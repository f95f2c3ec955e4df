/*
 * Holds several unrelated roles in one class, chosen by the constructor's mode and kept in four
 * shared Object fields. Mode 0 is the lazily built singleton: updateCachedMonitorConfig caches
 * each app's monitor and failure flags, shouldRecordEventFailed checks privacy config, that flag
 * and a daily failure budget kept as JSON in preferences, and updateReportOTFailedTicket spends
 * that budget. Other modes ask a binder service for an OUID, adapt support action modes to a
 * platform ActionMode.Callback, order a dependency graph, and index emoji metadata. Each method
 * casts the fields to the types its own mode stores.
 */
package app.crashlog;

import android.content.Context;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.collection.SimpleArrayMap;
import androidx.core.view.EmojiMetadataItem;
import androidx.emoji2.text.EmojiTreeNode;
import androidx.emoji2.text.EmojiMetadataEntry;
import androidx.room.BinderQueueConnection;

import actionmode.ActionModeWrapper;
import actionmode.SupportActionMode;

import app.context.AppUtil;
import crypto.Crypto;
import app.ai.format.TextHelper;
import app.log.OneTrackUtil;
import app.log.TrackConfig;
import app.model.NativeCrashCapture;

import compat.MenuItemImpl;

import menu.MenuItemWrapper;
import menu.MenuWrapper;
import menu.SupportMenu;

import openid.binder.OpenIdGenProxy;
import openid.binder.OpenIdProxy;
import openid.binder.OpenIdService;
import openid.binder.OpenIdV2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

import miuix.appcompat.widget.ListPopupWindow;

import org.json.JSONObject;

import ui.popup.PopupHelper;
import ui.styles.StyleableAttrs;

public final class MonitorConfigManager {
    /**
     * Set only after all of its maps are filled in getInstance; being volatile, the unlocked first
     * read in getInstance never sees a partly built instance.
     */
    public static volatile MonitorConfigManager instance;
    /**
     * Per mode: 0 holds the appId to TrackConfig map, 1 the given string with .xcrash appended, 2
     * the view, 3 the codepoint chars, 6 the Context, and 7 the node-to-dependencies map; getOuid
     * casts it to its binder proxy.
     */
    public Object delegate;
    // Selects the role of this instance; the Object fields hold the state of that role.
    public final int mode;
    /**
     * Per mode: 0 a HashMap also reached through monitorEnabledMap, 1 an empty list, 2 the
     * possibly themed Context, 3 the metadata table, 6 the ActionMode.Callback, and 7 a pool of
     * size 10; getOuid caches the signature hash here.
     */
    public Object payload;
    /**
     * Per mode: 0 appId to the cached failed flag, 1 the NativeCrashCapture, 2 the
     * ListPopupWindow, 3 the Typeface, 4 and 5 a BinderQueueConnection, 6 the SupportMenu to Menu
     * map, and 7 a HashSet.
     */
    public Object extra;
    /**
     * Per mode: 0 appId to the cached monitor flag read by shouldRecordAppStats, 1 the given
     * string, 3 the EmojiTreeNode, 4 and 5 a one-slot blocking queue, 6 the list of
     * ActionModeWrappers, and 7 an ArrayList.
     */
    public Object storage;
    /** Mode 0: appId to whether the app's monitoring is on (the payload map). */
    public Object monitorEnabledMap;
    /** Mode 0: appId to its TrackConfig (the delegate map). */
    public Object trackConfigMap;

    /**
     * Builds the containers for modes 4, 5 and 7. Any other value, including the 0 used by
     * getInstance, leaves all four Object fields null for the caller to fill.
     */
    public MonitorConfigManager(int i) {
        this.mode = i;
        switch (i) {
            case 4:
                // With capacity 1 the queue holds at most one element, so a put blocks until the
                // earlier element is taken.
                this.storage = new LinkedBlockingQueue(1);
                this.extra = new BinderQueueConnection(5, this);
                return;
            case 5:
                this.storage = new LinkedBlockingQueue(1);
                this.extra = new BinderQueueConnection(6, this);
                return;
            case 7:
                this.payload = new androidx.core.util.Pools.SimplePool(10);
                this.delegate = new SimpleArrayMap(0);
                this.storage = new ArrayList();
                this.extra = new HashSet();
                return;
            default:
                return;
        }
    }

    /**
     * Mode 2: keeps a context themed by the resource id from the popupWindow styleable in payload,
     * the view in delegate and a new ListPopupWindow in extra.
     */
    public MonitorConfigManager(Context context, View view) {
        this.mode = 2;
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(null, StyleableAttrs.popupWindow, 2130969309, 0);
        int i;
        try {
            i = obtainStyledAttributes.getResourceId(0, 0);
        } finally {
            // Runs even if getResourceId throws, so the TypedArray is given back in every case.
            obtainStyledAttributes.recycle();
        }
        // 0 is the default passed to getResourceId and is returned when the attribute has no
        // resource, so no ContextThemeWrapper is made and the plain context is kept.
        if (i != 0) {
            this.payload = new ContextThemeWrapper(context, i);
        } else {
            this.payload = context;
        }
        this.delegate = view;
        new PopupHelper((Context) this.payload);
        ListPopupWindow listPopupWindow = new ListPopupWindow(context, null);
        this.extra = listPopupWindow;
        listPopupWindow.E = false;
        listPopupWindow.setClippingEnabled(true);
        listPopupWindow.C = false;
        listPopupWindow.E = true;
    }

    /**
     * Mode 3: reads the metadata table, allocates two chars per entry in delegate, and adds each
     * entry to the EmojiTreeNode in storage. Construction ends with IllegalArgumentException if
     * any entry has no codepoints.
     */
    public MonitorConfigManager(Typeface typeface, androidx.emoji2.text.flatbuffer.FlatBufferTable metadataList) {
        this.mode = 3;
        this.extra = typeface;
        this.payload = metadataList;
        this.storage = new EmojiTreeNode(1024);
        int listOffset = metadataList.a(6);
        int listLength = 0;
        // A 0 from the lookup leaves the length at 0, which gives an empty char array. Otherwise
        // the int at vector plus the int stored at vector is read from the buffer.
        if (listOffset != 0) {
            int vector = listOffset + metadataList.a;
            listLength = ((ByteBuffer) metadataList.d).getInt(((ByteBuffer) metadataList.d).getInt(vector) + vector);
        }
        this.delegate = new char[listLength * 2];
        // Repeats the same read as above, so count equals listLength and the loop fills exactly
        // the array allocated above.
        int countOffset = metadataList.a(6);
        int count = 0;
        if (countOffset != 0) {
            int vector = countOffset + metadataList.a;
            count = ((ByteBuffer) metadataList.d).getInt(((ByteBuffer) metadataList.d).getInt(vector) + vector);
        }
        // Each entry stores its codepoint as two chars and is added to the lookup tree.
        for (int index = 0; index < count; index++) {
            EmojiMetadataEntry metadata = new EmojiMetadataEntry(this, index);
            EmojiMetadataItem item = metadata.item();
            int codepointOffset = item.a(4);
            int codepoint = codepointOffset != 0 ? ((ByteBuffer) item.d).getInt(codepointOffset + item.a) : 0;
            int charIndex = index * 2;
            Character.toChars(codepoint, (char[]) this.delegate, charIndex);
            EmojiMetadataItem codepointsItem = metadata.item();
            int codepointsOffset = codepointsItem.a(16);
            int codepointsLength = 0;
            if (codepointsOffset != 0) {
                int vector = codepointsOffset + codepointsItem.a;
                codepointsLength = ((ByteBuffer) codepointsItem.d).getInt(((ByteBuffer) codepointsItem.d).getInt(vector) + vector);
            }
            // Only entries with at least one codepoint reach the tree, passed with 0 and the
            // length minus one; for example, a 2-codepoint entry is passed 0 and 1.
            if (codepointsLength > 0) {
                EmojiMetadataItem endItem = metadata.item();
                int endOffset = endItem.a(16);
                int endLength = 0;
                if (endOffset != 0) {
                    int vector = endOffset + endItem.a;
                    endLength = ((ByteBuffer) endItem.d).getInt(((ByteBuffer) endItem.d).getInt(vector) + vector);
                }
                ((EmojiTreeNode) this.storage).add(metadata, 0, endLength - 1);
            } else {
                throw new IllegalArgumentException("invalid metadata codepoint length");
            }
        }
    }

    /**
     * Mode 1: for example, "app" is kept in storage and "app.xcrash" in delegate. A null string
     * throws NullPointerException at concat.
     */
    public MonitorConfigManager(NativeCrashCapture nativeCrashCapture, String str) {
        this.mode = 1;
        this.extra = nativeCrashCapture;
        this.payload = new ArrayList();
        this.storage = str;
        this.delegate = str.concat(".xcrash");
    }

    /**
     * Mode 6: storage caches one ActionModeWrapper per support action mode, and extra maps each
     * SupportMenu to its MenuWrapper, both passed on to the callback in payload.
     */
    public MonitorConfigManager(Context context, ActionMode.Callback callback) {
        this.mode = 6;
        this.delegate = context;
        this.payload = callback;
        this.storage = new ArrayList();
        this.extra = new SimpleArrayMap(0);
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the check inside the lock stops two threads that both saw null from each making an
     * instance.
     */
    public static MonitorConfigManager getInstance() {
        if (instance == null) {
            synchronized (MonitorConfigManager.class) {
                if (instance == null) {
                    MonitorConfigManager oTMonitorConfigManager = new MonitorConfigManager(0);
                    oTMonitorConfigManager.payload = new HashMap();
                    oTMonitorConfigManager.delegate = new HashMap();
                    oTMonitorConfigManager.storage = new HashMap();
                    oTMonitorConfigManager.extra = new HashMap();
                    // These two names alias payload and delegate, so both reach the same maps;
                    // storage and extra become the monitor and failed flag maps written by
                    // updateCachedMonitorConfig.
                    oTMonitorConfigManager.monitorEnabledMap = oTMonitorConfigManager.payload;
                    oTMonitorConfigManager.trackConfigMap = oTMonitorConfigManager.delegate;

                    // Assigned last, so that other threads reading the volatile field see the
                    // instance only with all its maps set.
                    instance = oTMonitorConfigManager;
                }
            }
        }
        return instance;
    }

    /**
     * Spends one unit of today's failure budget, for the app and for eventName. Does nothing when
     * no ticket is stored or the ticket is from an earlier day, and logs any error instead of
     * throwing it.
     */
    public static void updateReportOTFailedTicket(String appId, String eventName) {
        try {
            StringBuilder sb = new StringBuilder("report_ot_failed_ticket_");
            sb.append(appId);
            String prefString = OneTrackUtil.getPrefString(sb.toString());
            if (!TextUtils.isEmpty(prefString)) {
                JSONObject jSONObject = new JSONObject(prefString);
                long optLong = jSONObject.optLong("reportTime");

                // A ticket from another day is left as it is; shouldRecordEventFailed replaces it
                // with a fresh default on its next check.
                if (OneTrackUtil.getTodayMidnightTime() != optLong) {
                    return;
                } else {
                    // Floors at 0: total 1000 becomes 999, and total 0 stays 0.
                    int optInt = jSONObject.optInt("total");
                    if (optInt > 0) {
                        optInt--;
                    } else {
                        optInt = 0;
                    }
                    jSONObject.put("total", optInt);

                    // An event without an entry counts as 100, the default that
                    // shouldRecordEventFailed reads, so its first failure stores 99; an existing 5
                    // becomes 4 and 0 stays 0. With no events object, optJSONObject returns null
                    // and this line throws, which the catch logs.
                    int optInt2 = jSONObject.optJSONObject("events").optInt(eventName, -1);
                    if (optInt2 == -1) {
                        jSONObject.getJSONObject("events").put(eventName, 99);
                    } else {
                        jSONObject.getJSONObject("events").put(eventName, optInt2 > 0 ? optInt2 - 1 : 0);
                    }
                    String jSONObject2 = jSONObject.toString();
                    StringBuilder sb2 = new StringBuilder("report_ot_failed_ticket_");
                    sb2.append(appId);
                    OneTrackUtil.putPrefString(sb2.toString(), jSONObject2);
                    return;
                }
            }
        } catch (Exception e) {
            OneTrackUtil.logErrorWithThrowable("OTMonitorConfigManager", "updateReportOTFailedTicket error: ", e);
        }
    }

    /**
     * Starts a fresh ticket stamped with today's midnight, allowing 1000 failures in total and no
     * per-event counts yet; it replaces any ticket already stored for the app.
     */
    public static void setDefaultReportOTFailedTicket(String appId) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("reportTime", OneTrackUtil.getTodayMidnightTime());
            jSONObject.put("total", 1000);
            jSONObject.put("events", new JSONObject());
            String jSONObject2 = jSONObject.toString();
            StringBuilder sb = new StringBuilder("report_ot_failed_ticket_");
            sb.append(appId);
            OneTrackUtil.putPrefString(sb.toString(), jSONObject2);
        } catch (Exception e) {
            OneTrackUtil.logErrorWithThrowable("OTMonitorConfigManager", "setDefaultReportOTFailedTicket error: ", e);
        }
    }

    /**
     * Returns the OUID from a binder service, or null when the call fails. Mode 4 uses the
     * OpenIdService proxy in delegate and every other mode an OpenIdV2 proxy; both send the
     * package name, the SHA1 hex of the first package signature and the string OUID.
     */
    public String getOuid(Context context) {
        switch (mode) {
            case 4: {
                String packageName = context.getPackageName();
                String ouid = null;
                // The hash is computed once and cached in payload. If no signature can be read or
                // hashing fails, it stays null and is tried again on the next call.
                if (payload == null) {
                    Signature[] signatures;
                    try {
                        signatures = context.getPackageManager().getPackageInfo(packageName, 64).signatures;
                    } catch (Exception e) {
                        OneTrackUtil.logDebug("OnePlusDeviceIDHelper", e.getMessage());
                        signatures = null;
                    }
                    String signatureHash = null;
                    if (signatures != null && signatures.length > 0) {
                        byte[] bytes = signatures[0].toByteArray();
                        try {
                            MessageDigest digest = MessageDigest.getInstance("SHA1");
                            if (digest != null) {
                                byte[] hash = digest.digest(bytes);
                                StringBuilder builder = new StringBuilder();
                                for (byte b : hash) {
                                    // OR-ing 0x100 forces three hex digits and the substring keeps
                                    // the last two, which zero-pads each byte: 0x0A becomes 0x10A,
                                    // then "10a", then "0a".
                                    builder.append(Integer.toHexString(b & 0xff | 0x100).substring(1, 3));
                                }
                                signatureHash = builder.toString();
                            }
                        } catch (Exception e) {
                            OneTrackUtil.logDebug("OnePlusDeviceIDHelper", e.getMessage());
                        }
                    }
                    payload = signatureHash;
                }
                OpenIdProxy proxy = (OpenIdProxy) (OpenIdService) delegate;
                String signature = (String) payload;
                // Both parcels are recycled in finally, whether the transaction succeeds or
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    data.writeString(packageName);
                    data.writeString(signature);
                    data.writeString("OUID");
                    proxy.remote.transact(1, data, reply, 0);
                    // Rethrows an exception sent back by the remote side; the catch prints it and
                    // the method returns null.
                    reply.readException();
                    ouid = reply.readString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
                return ouid;
            }
            // Same steps as mode 4, but failures are printed with printStackTrace instead of going
            // to the debug log.
            default: {
                String packageName2 = context.getPackageName();
                String ouid = null;
                if (payload == null) {
                    Signature[] signatures;
                    try {
                        signatures = context.getPackageManager().getPackageInfo(packageName2, 64).signatures;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        signatures = null;
                    }
                    String signatureHash = null;
                    if (signatures != null && signatures.length > 0) {
                        byte[] bytes = signatures[0].toByteArray();
                        try {
                            MessageDigest digest = MessageDigest.getInstance("SHA1");
                            if (digest != null) {
                                byte[] hash = digest.digest(bytes);
                                StringBuilder builder = new StringBuilder();
                                for (byte b : hash) {
                                    builder.append(Integer.toHexString(b & 0xff | 0x100).substring(1, 3));
                                }
                                signatureHash = builder.toString();
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    payload = signatureHash;
                }
                OpenIdGenProxy proxy = (OpenIdGenProxy) (OpenIdV2) delegate;
                String signature = (String) payload;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    data.writeString(packageName2);
                    data.writeString(signature);
                    data.writeString("OUID");
                    proxy.remote.transact(1, data, reply, 0);
                    reply.readException();
                    ouid = reply.readString();
                } catch (Exception e2) {
                    e2.printStackTrace();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
                return ouid;
            }
        }
    }

    /**
     * Caches the app's two flags from a config JSON: "monitor" and "failed" count only when equal
     * to 1. When failure recording ends up off, the app's stored ticket is deleted, so a later
     * enable starts from a fresh default ticket.
     */
    public void updateCachedMonitorConfig(String appID, JSONObject jSONObject) {
        boolean shouldRecordEventFailed;
        boolean shouldRecordAppStats;

        try {
            long midnightTime = OneTrackUtil.getMidnightTime(jSONObject.optString("dl"));

            // -1 is treated as no deadline, so the flags follow the config alone. Otherwise a
            // deadline already past turns both flags off; for example, a midnight earlier than now
            // with monitor 1 gives shouldRecordAppStats false.
            if (midnightTime == -1) {
                shouldRecordAppStats = jSONObject.optInt("monitor", 0) == 1;
                shouldRecordEventFailed = jSONObject.optInt("failed", 0) == 1;
            } else {
                shouldRecordAppStats = (midnightTime >= System.currentTimeMillis()) && (jSONObject.optInt("monitor", 0) == 1);
                shouldRecordEventFailed = (midnightTime >= System.currentTimeMillis()) && (jSONObject.optInt("failed", 0) == 1);
            }
            ((HashMap) storage).put(appID, Boolean.valueOf(shouldRecordAppStats));
            ((HashMap) extra).put(appID, Boolean.valueOf(shouldRecordEventFailed));

            StringBuilder sb = new StringBuilder("updateCachedMonitorConfig, shouldRecordAppStats: ");
            sb.append(shouldRecordAppStats);
            sb.append(", shouldRecordEventFailed: ");
            sb.append(shouldRecordEventFailed);
            OneTrackUtil.logDebug("OTMonitorConfigManager", sb.toString());

            if (!shouldRecordEventFailed) {
                StringBuilder sb2 = new StringBuilder("report_ot_failed_ticket_");
                sb2.append(appID);
                String sb3 = sb2.toString();
                // initPrefs runs first so that prefsEditor is ready before the remove.
                OneTrackUtil.initPrefs();
                OneTrackUtil.prefsEditor.remove(sb3).apply();
            }
        } catch (Exception e) {
            StringBuilder sb4 = new StringBuilder("checkUpdateMonitorConfig error");
            TextHelper.logExceptionMessage(e, sb4, "OTMonitorConfigManager");
        }
    }

    /** The cached config's "monitor" flag: whether the app's event stats are recorded. */
    public boolean shouldRecordAppStats(String appId) {
        return Boolean.TRUE.equals(((HashMap) storage).get(appId));
    }

    /**
     * Checks, in order: monitor events are never recorded, the app's TrackConfig must exist and
     * enable ot_failed, the cached failed flag must be true, and the failure ticket must have
     * budget left. This method only checks the ticket; updateReportOTFailedTicket spends it.
     */
    public boolean shouldRecordEventFailed(String appId, String eventName) {
        if (OneTrackUtil.isMonitorEvent(eventName)) {
            OneTrackUtil.logDebug("OTMonitorConfigManager", "shouldRecordEventFailed, not record ot_quality event");
            return false;
        } else if (((HashMap) delegate).get(appId) == null || !((TrackConfig) ((HashMap) delegate).get(appId)).isEventEnabled("ot_failed")) {
            OneTrackUtil.logDebug("OTMonitorConfigManager", "shouldRecordEventFailed, privacy not permitted");
            return false;
        } else if (((HashMap) extra).get(appId) == null || !((Boolean) ((HashMap) extra).get(appId)).booleanValue()) {
            OneTrackUtil.logDebug("OTMonitorConfigManager", "shouldRecordEventFailed, quality config not permitted");
            return false;
        } else {
            StringBuilder sb = new StringBuilder("report_ot_failed_ticket_");
            sb.append(appId);
            String prefString = OneTrackUtil.getPrefString(sb.toString());

            // With no ticket yet, or with a ticket from an earlier day, a fresh default is written
            // and the record is allowed.
            if (TextUtils.isEmpty(prefString)) {
                setDefaultReportOTFailedTicket(appId);
                return true;
            } else {
                try {
                    JSONObject jSONObject = new JSONObject(prefString);
                    long optLong = jSONObject.optLong("reportTime");

                    if (OneTrackUtil.getTodayMidnightTime() != optLong) {
                        setDefaultReportOTFailedTicket(appId);
                        return true;
                    } else if ((jSONObject.optInt("total") > 0) && (jSONObject.optJSONObject("events").optInt(eventName, 100) > 0)) {
                        return true;

                    }
                } catch (Exception e) {
                    OneTrackUtil.logErrorWithThrowable("OTMonitorConfigManager", "hasReportOTFailedTicket error: ", e);
                }
                // Reached when the budget is spent or the ticket JSON cannot be read, including a
                // ticket that has no events object.
                OneTrackUtil.logDebug("OTMonitorConfigManager", "shouldRecordEventFailed, no ticket");
                return false;
            }
        }
    }

    /**
     * Queries the analytics content provider for the app's monitor config and returns column 0 of
     * the first row, or null when there is no cursor, no row or an error. Calls are synchronized
     * on the instance, so queries run one at a time.
     */
    public synchronized String getRemoteMonitorConfig(String appId) {
        Cursor cursor = null;
        String str = null;
        try {
            Uri.Builder buildUpon = Uri.parse("content://com.miui.analytics.OneTrackProvider" + "/monitorConfig").buildUpon();
            buildUpon.appendQueryParameter("appId", appId);
            buildUpon.appendQueryParameter("pkg", AppUtil.packageName);

            // The sign is Crypto.hash of "monitorConfig" followed by the package name and appId;
            // for example, package p with appId 1 hashes "monitorConfigp1".
            StringBuilder sb = new StringBuilder("monitorConfig");
            sb.append(AppUtil.packageName);
            sb.append(appId);
            String hexSign = Crypto.hash(sb.toString());
            buildUpon.appendQueryParameter("sign", hexSign);
            cursor = AppUtil.getSafeContext().getContentResolver().query(buildUpon.build(), null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                str = cursor.getString(0);
            }
        } catch (Exception e) {
            OneTrackUtil.logErrorWithThrowable("OTMonitorConfigManager", "getRemoteMonitorConfig error", e);
        } finally {
            // Runs whether or not the query threw, so the cursor is closed on every path.
            OneTrackUtil.closeCursor(cursor);
        }
        return str;
    }

    /**
     * Depth-first visit that appends node to arrayList only after all of its dependencies from the
     * delegate map, which gives a dependencies-first order. hashSet holds the nodes on the current
     * path. Example: with A depending on B and B on C, visiting A yields C, B, A; if C also
     * depended on A, the visit would throw.
     */
    public void visitDependencies(Object node, ArrayList arrayList, HashSet hashSet) {
        // Already finished nodes are skipped, so a shared dependency appears only once.
        if (arrayList.contains(node)) {
            return;
        }
        if (!hashSet.contains(node)) {
            hashSet.add(node);
            ArrayList arrayList2 = (ArrayList) ((SimpleArrayMap) delegate).get(node);
            if (arrayList2 != null) {
                int size = arrayList2.size();
                for (int i = 0; i < size; i++) {
                    visitDependencies(arrayList2.get(i), arrayList, hashSet);
                }
            }
            // The node leaves the path before it joins the result, so a later visit of it takes
            // the early return above instead of the cycle check.
            hashSet.remove(node);
            arrayList.add(node);
            return;
        }
        throw new RuntimeException("This graph contains cyclic dependencies");
    }

    /**
     * Looks up the wrapper for this action mode by identity in the storage list and skips null
     * entries, or else makes one and caches it; the list only grows.
     */
    public ActionModeWrapper getOrCreateWrapper(SupportActionMode actionMode) {
        ArrayList arrayList = (ArrayList) storage;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            ActionModeWrapper wrapper = (ActionModeWrapper) arrayList.get(i);
            if (wrapper != null && wrapper.wrappedMode == actionMode) {
                return wrapper;
            }
        }
        ActionModeWrapper newWrapper = new ActionModeWrapper((Context) this.delegate, actionMode);
        arrayList.add(newWrapper);
        return newWrapper;
    }

    /**
     * Forwards the click to the callback in payload, with the mode's cached wrapper and a new
     * MenuItemWrapper on each click; menuItem must be a MenuItemImpl or the cast throws.
     */
    public boolean dispatchActionItemClicked(SupportActionMode actionMode, MenuItem menuItem) {
        return ((ActionMode.Callback) payload).onActionItemClicked(getOrCreateWrapper(actionMode), new MenuItemWrapper((Context) delegate, (MenuItemImpl) menuItem));
    }

    /**
     * Wraps each SupportMenu once and then reuses the MenuWrapper stored in extra, so repeated
     * create calls give the callback the same Menu object.
     */
    public boolean dispatchCreateActionMode(SupportActionMode actionMode, SupportMenu supportMenu) {
        ActionModeWrapper wrapper = getOrCreateWrapper(actionMode);
        SimpleArrayMap menus = (SimpleArrayMap) extra;
        Menu menu = (Menu) menus.get(supportMenu);
        if (menu == null) {
            menu = new MenuWrapper((Context) delegate, supportMenu);
            menus.put(supportMenu, menu);
        }
        return ((ActionMode.Callback) payload).onCreateActionMode(wrapper, menu);
    }
}
