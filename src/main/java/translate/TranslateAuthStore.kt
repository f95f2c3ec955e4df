package translate

import android.content.SharedPreferences
import app.ai.track.ValueProvider

/**
 * The "taiyi_translate" preferences (ValueProvider kind 4, multi-process mode) that hold the
 * translate authentication state under "translate_authenticate".
 */
object TranslateAuthStore {
    private val store = lazy(ValueProvider(4))

    @JvmStatic
    val prefs: SharedPreferences
        get() = store.value as SharedPreferences
}
