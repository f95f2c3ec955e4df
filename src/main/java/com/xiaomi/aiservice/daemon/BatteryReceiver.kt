/*
 * Turns ACTION_BATTERY_CHANGED broadcasts into BatteryState events for the given BatteryMonitor;
 * null intents and other actions are ignored.
 */
package com.xiaomi.aiservice.daemon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import app.daemon.event.BatteryMonitor
import battery.BatteryState

class BatteryReceiver(private val batterySource: BatteryMonitor) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && intent.action == Intent.ACTION_BATTERY_CHANGED) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            // status holds the plugged source from EXTRA_PLUGGED, not the charging status; both
            // extras fall back to -1 when absent.
            val status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            batterySource.dispatchEvent(BatteryState(status, level))
        }
    }

}
