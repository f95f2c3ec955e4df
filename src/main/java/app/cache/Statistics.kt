/*
 * Accumulates counts for a request: resource sizes, the configs, local and remote resources seen,
 * and a download type, scheme and result code. merge folds another instance into this one,
 * counting each key once and applying the same precedence rules that the update methods apply one
 * value at a time. fillBody then writes the flags and size totals into an AIBody.
 */
package app.cache

import ai.resource.LocalResource
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.transfer.data.AIBody
import app.resource.RemoteResource

class Statistics {

    var localSize: Long = 0
    var downloadSize: Long = 0
    var totalSize: Long = 0
    var scheme: ResScheme? = null
    var downloadType = 0
    var code = 0
    val configMap = HashMap<String, AIConfig>()
    val resourceMap = HashMap<String, LocalResource>()
    val remoteMap = HashMap<String, RemoteResource>()
    var resourceUnwrapped = true

    fun merge(other: Statistics) {
        // Sizes are added only for keys not already present, so a resource reached through two
        // merges is counted once.
        for ((key, value) in other.resourceMap) {
            if (!resourceMap.containsKey(key)) {
                resourceMap[key] = value
                localSize += value.getSize()
                totalSize += value.getSize()
            }
        }

        for ((key, value) in other.configMap) {
            if (!configMap.containsKey(key)) {
                configMap[key] = value
            }
        }

        for ((key, value) in other.remoteMap) {
            if (!remoteMap.containsKey(key)) {
                remoteMap[key] = value
                downloadSize += value.fileSize
                totalSize += value.fileSize
            }
        }

        updateDownloadType(other.downloadType)
        // A missing scheme in the other instance counts as SANDBOX, which then overrides this one.
        updateScheme(other.scheme ?: ResScheme.SANDBOX)
        updateCode(other.code)
        // Acts as a logical AND: any merged instance with wrapped resources makes the result
        // false.
        if (!other.resourceUnwrapped) {
            resourceUnwrapped = false
        }
    }

    fun fillBody(body: AIBody) {
        body.putBoolean("resource_unwrapped", resourceUnwrapped)
        body.putLong("local_size", localSize)
        body.putLong("total_size", totalSize)
        body.putLong("download_size", downloadSize)
        body.putInt("download_type", downloadType)
    }

    fun updateCode(code: Int) {
        // Zero never replaces or clears an existing code.
        if (code == 0) {
            return
        }

        if (downloadType == 0 && code in codes) {
            updateDownloadType(2)
        }

        // The first listed code, current or new, wins
        for (priorCode in codes) {
            if (this.code == priorCode) {
                return
            }
            if (code == priorCode) {
                this.code = code
                return
            }
        }

        // Reached only when neither code is listed, so the latest non-zero code wins.
        this.code = code
    }

    /**
     * SANDBOX always wins, SHARED applies unless SANDBOX is already set, and any other scheme
     * leaves the value unchanged.
     */
    fun updateScheme(scheme: ResScheme) {
        if (scheme == ResScheme.SANDBOX) {
            this.scheme = ResScheme.SANDBOX
            return
        }

        if (scheme == ResScheme.SHARED && this.scheme != ResScheme.SANDBOX) {
            this.scheme = ResScheme.SHARED
            return
        }
    }

    /**
     * 1 overrides everything and records 10601; 2 applies only when not already 1; other values
     * are ignored. Since downloadType is 1 before updateCode runs, updateCode skips its call back
     * into this method.
     */
    fun updateDownloadType(downloadType: Int) {
        when (downloadType) {
            2 -> {
                if (this.downloadType != 1) {
                    this.downloadType = 2
                }
            }
            1 -> {
                this.downloadType = 1

                updateCode(10601)
            }
        }
    }

    override fun toString(): String {
        return "Statistics[configMap: $configMap, share: $scheme, downloadType:$downloadType, code: $code]"
    }

    companion object {
        /**
         * Array order is the priority used by updateCode, earliest highest.
         */
        private val codes = intArrayOf(
            10601,
            10900,
            10901,
            10602
        )
    }
}
