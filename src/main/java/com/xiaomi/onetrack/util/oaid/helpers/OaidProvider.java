/*
 * Resolves a device's OAID by choosing a branch from the manufacturer name and two system
 * properties, then asking that vendor's identifier source on the device. Content-provider branches
 * query or call a provider URI. Service branches bind a vendor service, wait up to one second for
 * an IBinder from a queue held by a helper object, make one call on it, and then unbind. The
 * xiaomi-family branch hands the work to XiaomiOaidReader. The provider and service branches catch
 * and log their own failures, so apart from the undefined-brand exception a caller usually gets a
 * plain string, which may be empty or null.
 */
package com.xiaomi.onetrack.util.oaid.helpers;

import app.config.PubSubConfigManager;
import app.crashlog.CrashLogConfigManager;
import app.crashlog.MonitorConfigManager;
import app.database.IntArrayPair;
import app.log.CompatDelegate;
import app.log.OneTrackUtil;
import app.log.XiaomiOaidReader;
import openid.binder.DeviceIdProxy;
import openid.binder.OpenIdGenStub;
import openid.binder.OpenIdStub;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import androidx.room.BinderQueueConnection;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 各品牌获取OAID实现
 */
public final class OaidProvider {

    /**
     * Returns the OAID and blocks the calling thread for up to one second per queue poll (up to
     * two seconds in the honor branch). oaid starts as "", and that is returned when no branch
     * reads anything. Several branches assign null when their remote read fails, so callers must
     * handle "", null and a real id.
     */
    public static String getOaid(Context context, String manufacturer) throws Exception {
        OaidBrand brand = OaidBrand.fromName(manufacturer); //首先按厂商进行划分
        // The FreemeOS check and then the SSUI check override the manufacturer mapping. SSUI is
        // checked last, so it wins when both properties are set: manufacturer "xiaomi" with
        // ro.ssui.product "abc" ends in the ssui branch, while an empty value or "unknown" keeps
        // the earlier brand.
        String value = OneTrackUtil.getSystemProperty("ro.build.freeme.label"); //判断是否是FreemeOS平台
        if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("FREEMEOS")) {
            brand = OaidBrand.freemeos;
        }
        value = OneTrackUtil.getSystemProperty("ro.ssui.product"); //判断是否是SSUI平台
        if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase("unknown")) {
            brand = OaidBrand.ssui;
        }

        String oaid = "";
        // This check comes after the property overrides, so an unrecognised manufacturer still
        // works on FreemeOS or SSUI builds. The method throws, naming the manufacturer, only when
        // brand is still null.
        if (brand == null) {
            throw new Exception("undefined oaid method of manufacturer " + manufacturer);
        }
        switch (brand) {
            case numbia:
                // Calls the provider method getOAID. The returned Bundle carries a status in code,
                // which defaults to -1 when absent, and id is used only when code is 0.
                Uri nubiaUri = Uri.parse("content://cn.nubia.identity/identity");
                try {
                    ContentProviderClient contentProviderClient = context.getContentResolver()
                            .acquireContentProviderClient(nubiaUri);
                    Bundle bundle = contentProviderClient.call("getOAID", null, null);
                    // Closing the client before reading the Bundle works because call has already
                    // returned it.
                    contentProviderClient.close();
                    int code = bundle.getInt("code", -1);
                    if (code == 0) {
                        oaid = bundle.getString("id");
                    }
                } catch (Exception e) {
                    // Any exception is logged and leaves oaid as "". This includes the one raised
                    // when acquireContentProviderClient returns null because the provider is
                    // absent.
                    OneTrackUtil.logDebug("NubiaDeviceIDHelper", e.getMessage());
                }
                break;
            case oppo:
                // The oppo and oneplus branches bind the same component and action. They differ
                // only in the constructor argument and in the stub that wraps the binder before
                // getOuid(context) produces the id.
                final MonitorConfigManager oppoCallback = new MonitorConfigManager(5);
                final Intent oppoService = new Intent();
                oppoService.setComponent(new ComponentName("com.heytap.openid",
                        "com.heytap.openid.IdentifyService"));
                oppoService.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
                // Unbinding happens only inside this if, because a failed bindService leaves
                // nothing bound; in that case oaid stays "".
                if (context.bindService(oppoService, (BinderQueueConnection) oppoCallback.extra, Context.BIND_AUTO_CREATE)) {
                    try {
                        // poll waits at most one second. A null result means no binder arrived in
                        // time, and the branch leaves oaid unchanged.
                        IBinder oppoIBinder = (IBinder) ((LinkedBlockingQueue) oppoCallback.storage)
                                .poll(1, TimeUnit.SECONDS);
                        if (oppoIBinder != null) {
                            oppoCallback.delegate = OpenIdGenStub.asInterface(oppoIBinder);
                            oaid = oppoCallback.getOuid(context);
                        }
                    } catch (Exception e) {
                        OneTrackUtil.logDebug("OppoDeviceIDHelper", e.getMessage());
                    } finally {
                        // The unbind sits in finally, so the connection is released on success, on
                        // timeout and on error. An unbind failure is only logged and cannot
                        // replace the result.
                        try {
                            context.unbindService((BinderQueueConnection) oppoCallback.extra);
                        } catch (Exception e) {
                            OneTrackUtil.logDebug("OppoDeviceIDHelper", e.getMessage());
                        }
                    }
                }
                break;
            case oneplus:
                final MonitorConfigManager onePlusCallback = new MonitorConfigManager(4);
                final Intent onePlusService = new Intent();
                onePlusService.setComponent(new ComponentName("com.heytap.openid",
                        "com.heytap.openid.IdentifyService"));
                onePlusService.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
                if (context.bindService(onePlusService, (BinderQueueConnection) onePlusCallback.extra, Context.BIND_AUTO_CREATE)) {
                    try {
                        IBinder onePlusIBinder = (IBinder) ((LinkedBlockingQueue) onePlusCallback.storage)
                                .poll(1, TimeUnit.SECONDS);
                        if (onePlusIBinder != null) {
                            // OpenIdStub, not OpenIdGenStub, wraps the binder in this branch.
                            onePlusCallback.delegate = OpenIdStub.asInterface(onePlusIBinder);
                            oaid = onePlusCallback.getOuid(context);
                        }
                    } catch (Exception e) {
                        OneTrackUtil.logDebug("OnePlusDeviceIDHelper", e.getMessage());
                    } finally {
                        try {
                            context.unbindService((BinderQueueConnection) onePlusCallback.extra);
                        } catch (Exception e) {
                            OneTrackUtil.logDebug("OnePlusDeviceIDHelper", e.getMessage());
                        }
                    }
                }
                break;
            case huawei:
                final CrashLogConfigManager hwCallback = new CrashLogConfigManager(4);
                // Binds by action plus package rather than by an explicit component.
                final Intent hwService = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
                hwService.setPackage("com.huawei.hwid");
                if (context.bindService(hwService, (BinderQueueConnection) hwCallback.crashInfo, Context.BIND_AUTO_CREATE)) {
                    try {
                        IBinder huaweiIBinder = (IBinder) ((LinkedBlockingQueue) hwCallback.appId)
                                .poll(1, TimeUnit.SECONDS);
                        if (huaweiIBinder != null) {
                            // stays null when the remote call fails
                            String result = null;
                            // The call is built by hand: interface token, transaction code 1, no
                            // arguments. readException rethrows an error reported by the remote
                            // side, and the first string in the reply is the id.
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                                huaweiIBinder.transact(1, data, reply, 0);
                                reply.readException();
                                result = reply.readString();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                            // Recycling comes after the try/catch, so both parcels are recycled on
                            // success and on failure.
                            data.recycle();
                            reply.recycle();
                            oaid = result;
                        }
                    } catch (Exception e) {
                        OneTrackUtil.logDebug("HWDeviceIDHelper", e.getMessage());
                    } finally {
                        try {
                            context.unbindService((BinderQueueConnection) hwCallback.crashInfo);
                        } catch (Exception e) {
                            OneTrackUtil.logDebug("HWDeviceIDHelper", e.getMessage());
                        }
                    }
                }
                break;
            case xiaomi:
            case redmi:
            case blackshark:
                // xiaomi, redmi and blackshark share one reader. This branch has no try, so
                // anything the reader throws propagates to the caller.
                oaid = XiaomiOaidReader.readOaid(context);
                break;
            case vivo:
                Uri url = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    // A null cursor returns "" at once. Otherwise only the value column of the
                    // first row is read.
                    Cursor cursor = contentResolver.query(url, null, null, null, null);
                    if (cursor == null) return oaid;
                    if (cursor.moveToNext()) {
                        oaid = cursor.getString(cursor.getColumnIndex("value"));
                    }
                    cursor.close();
                } catch (Exception e) {
                    OneTrackUtil.logDebug("VivoDeviceIDHelper", e.getMessage());
                }
                break;
            case asus:
                // Follows the huawei pattern (bind, poll, raw transact, unbind) but binds an
                // explicit component with an action.
                final IntArrayPair asusCallBack = new IntArrayPair(4);
                final Intent asusService = new Intent();
                asusService.setAction("com.asus.msa.action.ACCESS_DID");
                asusService.setComponent(new ComponentName("com.asus.msa.SupplementaryDID",
                        "com.asus.msa.SupplementaryDID.SupplementaryDIDService"));
                if (context.bindService(asusService, (BinderQueueConnection) asusCallBack.connection, Context.BIND_AUTO_CREATE)) {
                    try {
                        IBinder mIBinder = (IBinder) ((LinkedBlockingQueue) asusCallBack.queue)
                                .poll(1, TimeUnit.SECONDS);
                        if (mIBinder != null) {
                            // stays null when the remote call fails
                            String result = null;
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                                // This interface uses transaction code 3, not 1.
                                mIBinder.transact(3, data, reply, 0);
                                reply.readException();
                                result = reply.readString();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                            data.recycle();
                            reply.recycle();
                            oaid = result;
                        }
                    } catch (Exception e) {
                        OneTrackUtil.logDebug("ASUSDeviceIDHelper", e.getMessage());
                    } finally {
                        try {
                            context.unbindService((BinderQueueConnection) asusCallBack.connection);
                        } catch (Exception e) {
                            OneTrackUtil.logDebug("ASUSDeviceIDHelper", e.getMessage());
                        }
                    }
                }
                break;
            case samsung:
                final IntArrayPair samsungCallback = new IntArrayPair(5);
                final Intent samsungServiceIntent = new Intent();
                // Only the class name is set, with no action, and the transaction below uses code
                // 1.
                samsungServiceIntent.setClassName("com.samsung.android.deviceidservice",
                        "com.samsung.android.deviceidservice.DeviceIdService");
                if (context.bindService(samsungServiceIntent, (BinderQueueConnection) samsungCallback.connection,
                        Context.BIND_AUTO_CREATE)) {
                    try {
                        IBinder samsungIBinder = (IBinder) ((LinkedBlockingQueue) samsungCallback.queue)
                                .poll(1, TimeUnit.SECONDS);
                        if (samsungIBinder != null) {
                            // stays null when the remote call fails
                            String result = null;
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                                samsungIBinder.transact(1, data, reply, 0);
                                reply.readException();
                                result = reply.readString();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                            reply.recycle();
                            data.recycle();
                            oaid = result;
                        }
                    } catch (Exception e) {
                        OneTrackUtil.logDebug("SamsungDeviceIDHelper", e.getMessage());
                    } finally {
                        try {
                            context.unbindService((BinderQueueConnection) samsungCallback.connection);
                        } catch (Exception e) {
                            OneTrackUtil.logDebug("SamsungDeviceIDHelper", e.getMessage());
                        }
                    }
                }
                break;
            case zte:
            case freemeos:
            case ssui:
                // zte, freemeos and ssui all use the com.mdid.msa services. The package lookup
                // below only logs when that package is missing and does not skip the rest of the
                // branch.
                final CrashLogConfigManager zteCallBack = new CrashLogConfigManager(5);
                try {
                    context.getPackageManager().getPackageInfo("com.mdid.msa", 0);
                } catch (Exception e) {
                    OneTrackUtil.logDebug("ZTEDeviceIDHelper", e.getMessage());
                }
                // The caller's package name is sent as an extra on both the start request and the
                // bind request.
                String pkgName = context.getPackageName();
                Intent zteService = new Intent();
                zteService.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaKlService");
                zteService.setAction("com.bun.msa.action.start.service");
                zteService.putExtra("com.bun.msa.param.pkgname", pkgName);
                // MsaKlService is started before MsaIdService is bound. A failed start is logged,
                // and binding is still attempted.
                try {
                    zteService.putExtra("com.bun.msa.param.runinset", true);
                    context.startService(zteService);
                } catch (Exception e) {
                    OneTrackUtil.logDebug("ZTEDeviceIDHelper", e.getMessage());
                }
                Intent zteServiceIntent = new Intent();
                zteServiceIntent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
                zteServiceIntent.setAction("com.bun.msa.action.bindto.service");
                zteServiceIntent.putExtra("com.bun.msa.param.pkgname", pkgName);
                if (context.bindService(zteServiceIntent, (BinderQueueConnection) zteCallBack.crashInfo, Context.BIND_AUTO_CREATE)) {
                    try {
                        IBinder mIBinder = (IBinder) ((LinkedBlockingQueue) zteCallBack.appId)
                                .poll(1, TimeUnit.SECONDS);
                        if (mIBinder != null) {
                            // stays null when the remote call fails
                            String result = null;
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
                                // Transaction code 3. A failure here is swallowed without a log
                                // and leaves result null.
                                mIBinder.transact(3, data, reply, 0);
                                reply.readException();
                                result = reply.readString();
                            } catch (Throwable throwable) {
                            }
                            reply.recycle();
                            data.recycle();
                            oaid = result;
                        }
                    } catch (Exception e) {
                        OneTrackUtil.logDebug("ZTEDeviceIDHelper", e.getMessage());
                    } finally {
                        try {
                            context.unbindService((BinderQueueConnection) zteCallBack.crashInfo);
                        } catch (Exception e) {
                            OneTrackUtil.logDebug("ZTEDeviceIDHelper", e.getMessage());
                        }
                    }
                }
                break;
            case meizu:
                // Passes "oaid" as the selection argument with no selection string, then reads
                // from the first row.
                Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
                ContentResolver resolver = context.getContentResolver();
                try {
                    Cursor providerCursor = resolver.query(uri, null, null,
                            new String[]{"oaid"}, null);
                    // value is reset here because it still holds the ro.ssui.product property.
                    // Without the reset, a missing or closed cursor would put that property text
                    // into oaid instead of null.
                    value = null;
                    if (providerCursor != null && !providerCursor.isClosed()) {
                        providerCursor.moveToFirst();
                        int index = providerCursor.getColumnIndex("code");
                        // Each column is read only when getColumnIndex returns a positive index.
                        // Of code, expired and value, only value reaches oaid.
                        if (index > 0) {
                            int code = providerCursor.getInt(index);
                        }
                        index = providerCursor.getColumnIndex("expired");
                        if (index > 0) {
                            long expired = providerCursor.getLong(index);
                        }
                        index = providerCursor.getColumnIndex("value");
                        if (index > 0) {
                            value = providerCursor.getString(index);
                        }
                    }
                    oaid = value;
                    providerCursor.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            case lenovo:
            case motolora:
                // Binds the com.zui.deviceidservice service by class name. The id comes from a
                // DeviceIdProxy whose remote field is set to the received binder before
                // getDeviceId is called.
                final CompatDelegate lenovoCallBack = new CompatDelegate(4);
                String pkg = context.getPackageName();
                Intent lenovoIntent = new Intent();
                lenovoIntent.setClassName("com.zui.deviceidservice",
                        "com.zui.deviceidservice.DeviceidService");
                if (context.bindService(lenovoIntent, (BinderQueueConnection) lenovoCallBack.primary, Context.BIND_AUTO_CREATE)) {
                    try {
                        IBinder mIBinder = (IBinder) ((LinkedBlockingQueue) lenovoCallBack.secondary)
                                .poll(1, TimeUnit.SECONDS);
                        if (mIBinder != null) {
                            DeviceIdProxy mDeviceIdProxy = new DeviceIdProxy();
                            mDeviceIdProxy.remote = mIBinder;
                            oaid = mDeviceIdProxy.getDeviceId();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Unlike the other service branches, an unbind failure here is ignored
                            // without logging.
                            context.unbindService((BinderQueueConnection) lenovoCallBack.primary);
                        } catch (Exception ignore) {
                        }
                    }
                }
                break;
            case honor:
                // This helper's queues and connection are set up here rather than by a
                // constructor. tokenCache is polled for the service binder and appIdMap for the
                // id, each holding at most one element, and dbHelper is the connection handed to
                // bindService.
                final PubSubConfigManager honorCallback = new PubSubConfigManager();
                honorCallback.tokenCache = new LinkedBlockingQueue<>(1);
                honorCallback.appIdMap = new LinkedBlockingQueue<>(1);
                honorCallback.dbHelper = new BinderQueueConnection(3, honorCallback);
                try {
                    Intent intent = new Intent("com.hihonor.id.HnOaIdService");
                    intent.setPackage("com.hihonor.id");
                    if (context.bindService(intent, (BinderQueueConnection) honorCallback.dbHelper, Context.BIND_AUTO_CREATE)) {
                        IBinder iBinder = (IBinder) ((LinkedBlockingQueue) honorCallback.tokenCache)
                                .poll(1, TimeUnit.SECONDS);
                        if (iBinder != null) {
                            // the service answers asynchronously through this callback binder
                            HonorCallbackStub honorCallbackStub = new HonorCallbackStub(honorCallback);
                            Parcel mData = Parcel.obtain();
                            Parcel mReply = Parcel.obtain();
                            try {
                                // Transaction code 2 carries only the interface token and the
                                // callback binder. The id is not read from mReply; it is awaited
                                // separately below.
                                mData.writeInterfaceToken("com.hihonor.cloudservice.oaid.IOAIDService");
                                mData.writeStrongBinder(honorCallbackStub);
                                iBinder.transact(2, mData, mReply, 0);
                                mReply.readException();
                                // The parcels are recycled in both the success path and the catch
                                // path, so each is recycled once whichever way the transaction
                                // ends.
                                mReply.recycle();
                                mData.recycle();
                            } catch (Throwable e) {
                                mReply.recycle();
                                mData.recycle();
                                e.printStackTrace();
                            }
                            // A second wait of up to one second for the id to appear in appIdMap.
                            // A timeout yields null.
                            oaid = (String) ((LinkedBlockingQueue) honorCallback.appIdMap)
                                    .poll(1, TimeUnit.SECONDS);
                        }
                    }
                } catch (Exception e) {
                    // This branch logs errors with android.util.Log rather than OneTrackUtil.
                    Log.e("HonorDeviceIDHelper", "aidl getOaid error: " + e.getMessage());
                } finally {
                    context.unbindService((BinderQueueConnection) honorCallback.dbHelper);
                }

                break;
            // A brand with no case of its own returns the initial "".
            default:
                break;
        }
        return oaid;
    }
}
