/*
 * Declares a process service whose descriptor is built from four fixed strings; its one API name,
 * "similarity_cluster", uses an underscore, unlike the "similarityCluster" key passed first to
 * build.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class SimilarityClusterService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("similarityCluster", "com.xiaomi.aiservice.multiprocess:similarityCluster", "com.xiaomi.aiservice.multiprocess.SimilarityClusterService", "com.xiaomi.aiservice.multiprocess.SIMILARITYCLUSTER").also { processInfo ->
            processInfo.apiList = arrayOf("similarity_cluster")
            processInfo.nameList = arrayOf()
        }
    }
}
