package signing

import crypto.Crypto

/**
 * Signs the parameters of a config update request (the query and the headers of
 * ConfigUpdater.buildRequest): the entries sorted by key, joined as key=value with '&', hashed
 * with SHA-256 and written as lower-case hex. The server checks a request by the same steps.
 */
object RequestSigner {
    @JvmStatic
    fun sign(params: Map<*, *>): String {
        val text = params.entries
            .map { it.key.toString() to it.value.toString() }
            .sortedBy { it.first }
            .joinToString("&") { "${it.first}=${it.second}" }
        return Crypto.hash(text)
    }
}
