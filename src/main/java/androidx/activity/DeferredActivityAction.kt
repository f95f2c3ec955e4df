package androidx.activity

/** A deferred activity action; TaskRunnable2 kind 4 runs it through [run]. */
class DeferredActivityAction(private val action: Runnable) {
    companion object {
        @JvmStatic
        fun run(target: DeferredActivityAction) {
            target.action.run()
        }
    }
}
