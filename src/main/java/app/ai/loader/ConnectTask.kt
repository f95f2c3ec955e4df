package app.ai.loader

/**
 * Tells one callback a connection state on the main thread: 1 connected, 0 disconnected, 3 error
 * with its code and message; 2 (connecting) tells nothing. kind 0 comes from this package's
 * ServiceConnector, 1 from app.ai.remote.ServiceConnector; both are told alike.
 */
class ConnectTask(
    private val state: Int,
    private val callback: LoaderCallback,
    private val code: Int,
    private val msg: String,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (state) {
            1 -> callback.onConnected()
            0 -> callback.onDisconnected()
            3 -> callback.onError(code, msg)
        }
    }
}
