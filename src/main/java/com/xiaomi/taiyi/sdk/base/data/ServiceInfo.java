package com.xiaomi.taiyi.sdk.base.data;

import android.content.Context;

import com.xiaomi.taiyi.sdk.transfer.data.AIHeaders;
import com.xiaomi.taiyi.sdk.transfer.data.AIPackage;

/**
 * The service that runs an ability: a process service of the AI app (id, class name, bind action,
 * package), or the calling process itself (localService). pack holds the serving side's headers,
 * which a plugin gets when it is attached.
 */
public final class ServiceInfo {
    public static final String LOCAL_ID = "local";
    private static final String ID = "ai_service_id";
    private static final String NAME = "ai_service_name";
    private static final String ACTION = "ai_service_action";
    private static final String PACKAGE = "ai_service_package";
    private static final String PACK = "ai_service_pack";

    private final String id;
    private final String name;
    private final String action;
    private final String packageName;
    private AIHeaders pack = new AIHeaders();

    public ServiceInfo(String id, String name, String action, String packageName) {
        this.id = id;
        this.name = name;
        this.action = action;
        this.packageName = packageName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public String getPackageName() {
        return packageName;
    }

    public AIHeaders getPack() {
        return pack;
    }

    public void setPack(AIHeaders pack) {
        this.pack = pack;
    }

    public boolean isLocal() {
        return LOCAL_ID.equals(id);
    }

    /** Writes this service into a body, where parse finds it. */
    public void fill(AIPackage body) {
        body.putString(ID, id);
        body.putString(NAME, name);
        body.putString(ACTION, action);
        body.putString(PACKAGE, packageName);
        body.putParcelable(PACK, pack);
    }

    /** The service written by fill, or null when the body holds none. */
    public static ServiceInfo parse(AIPackage body) {
        String id = body.getString(ID, "");
        if (id == null || id.isEmpty()) return null;
        ServiceInfo info = new ServiceInfo(id, body.getString(NAME, ""), body.getString(ACTION, ""),
                body.getString(PACKAGE, ""));
        AIHeaders pack = body.getParcelable(PACK, AIHeaders.class);
        if (pack != null) info.pack = pack;
        return info;
    }

    /** The calling process as the service, for abilities loaded in process. */
    public static ServiceInfo localService(Context context) {
        ServiceInfo info = new ServiceInfo(LOCAL_ID, "", "", context.getPackageName());
        info.pack = new AIHeaders(context);
        return info;
    }

    @Override
    public String toString() {
        return "ServiceInfo(" + id + ", " + name + ", " + packageName + ")";
    }
}
