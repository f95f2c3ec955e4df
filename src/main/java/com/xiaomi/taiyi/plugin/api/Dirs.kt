package com.xiaomi.taiyi.plugin.api

import java.io.File

/** Makes the directory (and its parents) when it is missing, and gives it back. */
fun File.dir(): File {
    if (!exists()) mkdirs()
    return this
}
