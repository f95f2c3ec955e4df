package androidx.activity

/** Holds the one runnable waiting for the next frame; TaskRunnable2 kind 3 runs it once. */
class PendingRunnableHolder {
    @JvmField
    var runnable: Runnable? = null
}
