/*
 * Turns loader lifecycle callbacks into the wake-up signal for a thread blocked on a connector's
 * latch. Disconnect and error write a code into the shared resultCode holder and then count the
 * latch down, so the waiting thread reads that code after it wakes. Connect only counts the latch
 * down. The cast of owner follows kind, so a kind that does not match the owner fails with
 * ClassCastException.
 */
package app.ai.loader

import kotlin.jvm.internal.Ref

class ConnectCallback : LoaderCallback {

    private val owner: Any
    val resultCode: Ref.IntRef
    private val kind: Int

    // kind 0: owner is this package's ServiceConnector, otherwise app.ai.remote.ServiceConnector
    constructor(owner: Any, resultCode: Ref.IntRef, kind: Int) : super() {
        this.kind = kind
        this.owner = owner
        this.resultCode = resultCode
    }

    override fun onDisconnected() {
        when (kind) {
            0 -> {
                // The code is written before countDown because the waiting thread reads resultCode
                // as soon as the latch opens.
                resultCode.element = 10103
                (owner as ServiceConnector).connectLatch.countDown()
            }
            else -> {
                resultCode.element = 10103
                (owner as app.ai.remote.ServiceConnector).latch.countDown()
            }
        }
    }

    override fun onError(code: Int, msg: String) {
        when (kind) {
            0 -> {
                resultCode.element = code
                (owner as ServiceConnector).connectLatch.countDown()
            }
            else -> {
                resultCode.element = code
                (owner as app.ai.remote.ServiceConnector).latch.countDown()
            }
        }
    }

    /**
     * Leaves resultCode as set by an earlier disconnect or error; counting down a released latch
     * has no effect.
     */
    override fun onConnected() {
        when (kind) {
            0 -> {
                (owner as ServiceConnector).connectLatch.countDown()
            }
            else -> {
                (owner as app.ai.remote.ServiceConnector).latch.countDown()
            }
        }
    }

}
