package popup

import android.content.ComponentCallbacks
import android.content.res.Configuration
import app.ai.task.TaskRunnable

/** Re-lays out [popup] when the configuration (density) changes, through TaskRunnable kind 17. */
class PopupConfigCallback(val popup: ListPopup) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {
        TaskRunnable(17, this, newConfig).run()
    }

    override fun onLowMemory() {
    }
}
