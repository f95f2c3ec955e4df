/*
 * Holds a file's name, size and hash as mutable properties.
 */
package com.xiaomi.aiservice.resources.base

class HashFile(var name: String,var size: Long,var hash: String) {

}
