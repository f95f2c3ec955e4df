/*
 * Hands events off to the main thread via a posted task.
 */
package eventdispatch

import ai.runtime.ThreadPools
import app.ai.task.TaskRunnable2
import app.ai.track.ValueProvider
import app.util.FloatingActivityHelper
import baseevent.BaseEvent

abstract class EventDispatcher {
    companion object {
        init {
            // Runs once, when the companion object is first used.
            FloatingActivityHelper.enabled = true
        }

        /**
         * The ValueProvider is only run on the first access to lazyHandler.value.
         */
        val lazyHandler = lazy(ValueProvider(11))

        fun postEvent(event: BaseEvent) {
            // Returns right away, and the event is processed later on the main looper.
            ThreadPools.getMainHandler().post(TaskRunnable2(19, event))
        }
    }
}
