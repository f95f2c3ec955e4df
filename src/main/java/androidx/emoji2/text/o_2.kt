package androidx.emoji2.text

import android.content.Context
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat

/**
 * Loads the emoji font that [request] names for [a] and hands its metadata to [h]; TaskRunnable2
 * kind 6 does the load. [d] guards [h].
 */
class o_2(@JvmField val a: Context, private val request: FontRequest) {
    @JvmField
    val d = Any()
    @JvmField
    var h: EmojiCompat.MetadataRepoLoaderCallback? = null

    /** The font of the request; a failed fetch throws. */
    fun c(): FontsContractCompat.FontInfo {
        val result = FontsContractCompat.fetchFonts(a, null, request)
        if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw RuntimeException("fetchFonts failed (${result.statusCode})")
        }
        return result.fonts.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
    }

    /** Drops the callback once the load has ended. */
    fun b() {
        synchronized(d) {
            h = null
        }
    }
}
