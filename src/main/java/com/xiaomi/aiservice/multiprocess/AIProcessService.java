package com.xiaomi.aiservice.multiprocess;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import ai.connect.AIManager;
import ai.connect.ProcessProvider;
import ai.connect.ServiceCallback;
import ai.runtime.Logger;
import app.ai.loader.ServiceConnector;
import com.xiaomi.aiservice.configuration.process.ProcessInfo;
import com.xiaomi.aiservice.runtime.AppClient;
import com.xiaomi.taiyi.sdk.transfer.core.IAICoreService;
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;

/**
 * Base of the ability process services (one process each, named by getProcessInfo()). It serves
 * the IAIManager binder of its process and tells the core service when the process starts and stops.
 */
public abstract class AIProcessService extends Service implements ProcessProvider {
    private AIManager manager;

    @Override
    public abstract ProcessInfo getProcessInfo();

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new AIManager(getApplicationContext(), this);
        Logger.info(manager.getTag(), "onCreate");
        // The core service binds only with a request; once connected, ServiceCallback kind 0 reports onProcessStart.
        Bundle bundle = new Bundle();
        bundle.putParcelable("request", AIRequest.CREATOR.createServiceRequest(getApplicationContext()));
        connector().init(this, new ServiceCallback(0, manager), bundle);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(manager.getTag(), "onBind " + intent);
        return manager;
    }

    /** The last app unbound: its abilities are detached from every client and the sessions dropped. */
    @Override
    public boolean onUnbind(Intent intent) {
        for (AppClient client : manager.getSessions().values()) {
            Logger.info(manager.getTag(), "onUnbind close " + client.getKey() + " -> " + client.closeAll());
        }
        manager.getSessions().clear();
        return false;
    }

    @Override
    public void onDestroy() {
        ServiceConnector connector = connector();
        IBinder binder = connector.getBinder();
        if (binder != null) {
            try {
                IAICoreService.Stub.asInterface(binder).onProcessStop(manager.getProcessInfo().getId());
            } catch (Exception e) {
                Logger.error(manager.getTag(), "onProcessStop error " + e.getMessage());
            }
        }
        connector.destroy();
        super.onDestroy();
    }

    private ServiceConnector connector() {
        return (ServiceConnector) manager.getServiceLocator().getValue();
    }
}
