package androidx.emoji2.text

import android.content.Context
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat

/**
 * Loads the emoji font that [request] names for [context] and hands its metadata to [callback]; TaskRunnable2
 * kind 6 does the load. [lock] guards [callback].
 */
class EmojiFontLoader(@JvmField val context: Context, private val request: FontRequest) {
    @JvmField
    val lock = Any()
    @JvmField
    var callback: EmojiCompat.MetadataRepoLoaderCallback? = null

    /** The font of the request; a failed fetch throws. */
    fun fetchFont(): FontsContractCompat.FontInfo {
        val result = FontsContractCompat.fetchFonts(context, null, request)
        if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw RuntimeException("fetchFonts failed (${result.statusCode})")
        }
        return result.fonts.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
    }

    /** Drops the callback once the load has ended. */
    fun clearCallback() {
        synchronized(lock) {
            callback = null
        }
    }
}
