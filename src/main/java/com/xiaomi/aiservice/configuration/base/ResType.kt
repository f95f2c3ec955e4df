package com.xiaomi.aiservice.configuration.base

/**
 * Kind of a resource. [dirName] is its folder under a resource root; [suffix] ends a file that is
 * still packed (wrapped) and has to be unwrapped before use.
 */
enum class ResType(val suffix: String) {
    PLUGIN(".zip"),
    LIBRARY(".zip"),
    FILE(""),
    MODEL(".zip");

    fun dirName(): String = name.lowercase()
}
