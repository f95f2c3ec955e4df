/*
 * Forwards every received broadcast intent to ConfigLoader.dispatch, wrapped in a TaskRunner built
 * with code 10.
 */
package app.ai.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.tasks.TaskRunner;

/**
 * 广播消息的接受类
 */
public final class EventReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        ConfigLoader.dispatch(new TaskRunner(10, intent));
    }
}
