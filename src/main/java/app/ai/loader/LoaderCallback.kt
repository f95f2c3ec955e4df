package app.ai.loader

/** Told the state of a service connection: connected, disconnected, or failed with a code. */
interface LoaderCallback {
    fun onConnected()

    fun onDisconnected()

    fun onError(code: Int, msg: String)
}
