package app.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes screen on (message 100) and screen off (message 101) to the broadcast handler of AppFlags.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MessageHandler handler = AppFlags.getInstance().handler;
        if (handler == null || intent == null) {
            return;
        }
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            handler.sendEmptyMessage(100);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            handler.sendEmptyMessage(101);
        }
    }
}
