package popup

/** Hands [payload] to [dispatcher] when run as TaskRunnable2 kind 10. */
class DispatchTask(val dispatcher: Dispatcher, val payload: Any?) {
    fun interface Dispatcher {
        fun dispatch(payload: Any?)
    }
}
