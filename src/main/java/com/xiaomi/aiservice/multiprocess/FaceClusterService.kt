/*
 * Declares a process service whose descriptor is built from four fixed strings; its one API name,
 * "face_cluster", is written with an underscore, unlike the "faceCluster" key passed first to
 * build.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class FaceClusterService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("faceCluster", "com.xiaomi.aiservice.multiprocess:faceCluster", "com.xiaomi.aiservice.multiprocess.FaceClusterService", "com.xiaomi.aiservice.multiprocess.FACECLUSTER").also { processInfo ->
            processInfo.apiList = arrayOf("face_cluster")
            processInfo.nameList = arrayOf()
        }
    }
}
