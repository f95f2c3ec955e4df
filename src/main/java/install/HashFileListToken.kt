/*
 * Captures the generic type List<HashFile> so Gson can read JSON arrays of HashFile.
 */
package install

import com.google.gson.reflect.TypeToken
import com.xiaomi.aiservice.resources.base.HashFile

class HashFileListToken : TypeToken<List<HashFile>>()
