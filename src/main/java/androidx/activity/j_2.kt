package androidx.activity

/** A deferred activity action; TaskRunnable2 kind 4 runs it through [a]. */
class j_2(private val action: Runnable) {
    companion object {
        @JvmStatic
        fun a(target: j_2) {
            target.action.run()
        }
    }
}
