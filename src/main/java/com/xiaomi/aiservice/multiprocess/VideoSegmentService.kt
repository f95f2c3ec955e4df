/*
 * Declares a process service whose descriptor is built from four fixed strings; it serves the
 * single API name "video_segment" but has six entries in its name list, each beginning with
 * "video_segment_", the longest list here.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class VideoSegmentService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("videoSegment", "com.xiaomi.aiservice.multiprocess:videoSegment", "com.xiaomi.aiservice.multiprocess.VideoSegmentService", "com.xiaomi.aiservice.multiprocess.VIDEOSEGMENT").also { processInfo ->
            processInfo.apiList = arrayOf("video_segment")
            processInfo.nameList = arrayOf("video_segment_qnn_htp_8650", "video_segment_qnn_htp_8750", "video_segment_qnn_htp_8850", "video_segment_mtk_6989", "video_segment_mtk_6991", "video_segment_xring_o1")
        }
    }
}
