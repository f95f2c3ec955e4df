/*
 * Handles scheduled jobs by their id: ids 3001 to 3003 hand a ResourceTask to the shared thread
 * pool, and the other known ids become an action string that a TaskRunnable runs on the main
 * looper, but only while the network is available. onStartJob returns false on every path, so each
 * job is reported finished at once and onStopJob has nothing to stop.
 */
package com.xiaomi.aiservice

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import com.xiaomi.aiservice.autotest.model.AITest
import ai.runtime.Logger
import ai.runtime.ThreadPools
import app.ai.task.ResourceTask
import app.ai.task.TaskRunnable
import app.util.SystemUtils

class AIJobService : JobService() {

    companion object {
        private const val TAG = "AIJobService"
        const val INITIAL_VALUE = 0
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        if (params != null) {
            val jobId = params.jobId
            Logger.error(TAG, "onStartJob jobId $jobId")
            when (jobId) {
                // These two ids post a message first and then carry on through the normal handling
                // below, so 3003 still reaches the resource task.
                2005 -> AITest.postUpdateMsg("测试自启更新触发")
                3003 -> AITest.postUninstallMsg("测试自启卸载触发")
            }

            val context = applicationContext
            when (jobId) {
                3001, 3002,
                3003 -> {
                    ThreadPools.executor.execute(ResourceTask(context, 2))
                    // Returning here skips the action mapping, so ids 3001 to 3003 never reach the
                    // main handler.
                    return false
                }
            }

            // Map the job id to the action handed to the task runnable
            val action: String? = when (jobId) {
                2005 -> "test"
                1001,
                1002 -> "schedule_update_retry"

                1003 -> "schedule_update"

                2001,
                2002 -> "schedule_download_retry"

                2003 -> "schedule_download"

                2004 -> "boot_launch"
                else -> null
            }
            // An unknown id (null action) or no network drops the job; for example, id 2001 with
            // no network posts nothing.
            if (!action.isNullOrEmpty() && SystemUtils.isNetworkAvailable(context)) {
                // Clearing every pending callback first leaves only the newest TaskRunnable
                // queued; one posted by an earlier job that has not yet run is discarded.
                mainHandler.removeCallbacksAndMessages(null)
                mainHandler.post(TaskRunnable(context, action))
            }
        }
        return false
    }

    /**
     * Bound to the main looper, so each posted TaskRunnable runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
