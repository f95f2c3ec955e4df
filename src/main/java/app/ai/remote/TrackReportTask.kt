/*
 * Runs on TrackManager's handler and turns one AI call into at most one usage record. It finds or
 * creates the per-API TrackSession, applies count and time sampling, and when a record is due
 * fills it from request and response headers and bodies plus figures from this process. The record
 * is flattened into an app_track Bundle inside the ability's request, which is then sent through a
 * content provider call. Provider errors are logged and never rethrown.
 */
package app.ai.remote

import android.os.Bundle
import android.os.DeadObjectException
import android.os.SystemClock
import app.ai.track.DeviceUtil
import android.app.Application
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.core.track.TrackSettings
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import metrics.TrackTiming
import track.TrackRecord
import track.TrackSession

class TrackReportTask(val request: AIRequest, val manager: TrackManager, val settings: TrackSettings, val response: AIResponse, val abilityRequest: AIRequest) : Runnable {
    override fun run() {
        // One session per API name, created with the settings of the first task that reaches it;
        // the session's own settings are used below, so settings passed to later tasks for that
        // API are ignored.
        val session = manager.trackStates.getOrPut(request.api) {
            TrackSession(request.api, settings)
        }
        val trackSettings = session.settings
        // 采样间隔内未达到采样数时只累加计数，不生成记录
        val record = if (trackSettings.type != 0 && session.retryCount < trackSettings.num - 1
            && SystemClock.elapsedRealtime() - session.lastReportTime < session.periodMillis
        ) {
            // Example with num 5: after a report retryCount is 0, the next four calls inside the
            // period raise it to 4, and the fifth fails 4 < 4 and reports sample 5. If the period
            // runs out after two skipped calls, the third reports sample 3. With type 0, or num of
            // 1 or less, every call reports sample 1.
            session.retryCount++
            null
        } else {
            // The period uses elapsedRealtime, so wall-clock changes do not shift it, while the
            // record's timestamp below is wall-clock time.
            session.lastReportTime = SystemClock.elapsedRealtime()
            val sampleCount = session.retryCount + 1
            session.retryCount = 0
            TrackRecord().apply {
                api = ""
                name = ""
                method = ""
                appProcess = ""
                serviceProcess = ""
                timestamp = System.currentTimeMillis()
                sample = 1
                api = request.api
                level = request.headers.apiLevel
                name = response.headers.abilityName
                version = response.headers.abilityVersion
                method = request.headers.method
                code = response.code
                specCode = response.body.specCode
                // Each phase cost comes from a start and end marker; bind, load and app
                // pre-processing markers are read from the request headers, the other four from
                // the response headers.
                bindCost = TrackTiming.costBetween("track:start_bind", "track:end_bind", request.headers)
                loadCost = TrackTiming.costBetween("track:start_load", "track:end_load", request.headers)
                appPreCost = TrackTiming.costBetween("track:start_app_pre_proc", "track:end_app_pre_proc", request.headers)
                appPostCost = TrackTiming.costBetween("track:start_app_post_proc", "track:end_app_post_proc", response.headers)
                servicePreCost = TrackTiming.costBetween("track:start_service_pre_proc", "track:end_service_pre_proc", response.headers)
                servicePostCost = TrackTiming.costBetween("track:start_service_post_proc", "track:end_service_post_proc", response.headers)
                runCost = TrackTiming.costBetween("track:run_start", "track:run_end", response.headers)
                // The total is the sum of the seven phase costs, e.g. bind 5, load 20, run 100 and
                // the rest 0 give 125.
                totalCost = bindCost + loadCost + appPreCost + appPostCost + servicePreCost + servicePostCost + runCost
                runInternal = response.headers.getBoolean("track:run_internal", false)
                loadSysMem = request.body.getInt("track:load_sys_mem", 0)
                loadAppMem = request.body.getInt("track:load_app_mem", 0)
                loadServiceMem = response.body.getInt("track:load_service_mem", 0)
                // Measured in this process when the task runs on the handler, not when the call
                // was made.
                procSysMem = DeviceUtil.getMemAvailable()
                procAppMem = DeviceUtil.getTotalPss()
                procServiceMem = response.body.getInt("track:proc_service_mem", 0)
                appProcess = Application.getProcessName()
                serviceProcess = response.headers.processName
                // Replaces the default of 1 with the number of calls this record stands for.
                sample = sampleCount
            }
        }
        // The record is copied field by field into the ability request's body; enableLoad and
        // loadCode are fixed values, not taken from the record.
        record?.let { record ->
            val item = abilityRequest
            val params = item.body
            params.putBundle("app_track", Bundle().apply {
                with(record) {
                    putString("api", api)
                    putInt("level", level)
                    putString("name", name)
                    putLong("version", version)
                    putString("method", method)

                    putInt("code", code)
                    putInt("specCode", specCode)

                    putBoolean("enableLoad", false)
                    putInt("loadCode", 0)

                    putLong("bindCost", bindCost)
                    putLong("loadCost", loadCost)
                    putLong("appPreCost", appPreCost)
                    putLong("appPostCost", appPostCost)
                    putLong("servicePreCost", servicePreCost)
                    putLong("servicePostCost", servicePostCost)
                    putLong("totalCost", totalCost)
                    putLong("runCost", runCost)

                    putString("appProcess", appProcess)
                    putString("serviceProcess", serviceProcess)

                    putBoolean("runInternal", runInternal)

                    putInt("loadAppMem", loadAppMem)
                    putInt("loadServiceMem", loadServiceMem)
                    putInt("loadSysMem", loadSysMem)
                    putInt("procAppMem", procAppMem)
                    putInt("procServiceMem", procServiceMem)
                    putInt("procSysMem", procSysMem)

                    putLong("timestamp", timestamp)
                    putInt("sample", sample)
                }
            })

            val (client, state) = try {
                // An unstable client lets the provider's process die without taking this process
                // down; the failure then shows up here as an exception or a failed call.
                val client = manager.context.contentResolver.acquireUnstableContentProviderClient(
                    "com.xiaomi.aiservice.authority.data"
                )
                client to (if (client != null) 0 else 10202)
            } catch (e: DeadObjectException) {
                SdkLog.e(
                    "TrackManager",
                    "track DeadObjectException. ${e.message}"
                )
                null to 10201
            } catch (e: RuntimeException) {
                SdkLog.e(
                    "TrackManager",
                    "track RuntimeException. ${e.message}"
                )
                null to 10200
            } catch (e: Throwable) {
                SdkLog.e(
                    "TrackManager",
                    "track Throwable. ${e.message}"
                )
                null to 10203
            }
            /**
             * If no client was obtained, or the call fails, the record is dropped after logging;
             * the session counters were already reset, so those samples are never reported.
             */
            if(client != null) {
                try {
                    client.call("com.xiaomi.aiservice.authority.data", "app_proc_track", "", Bundle().apply {
                        putParcelable("request", item)
                    })
                } catch (e: DeadObjectException) {
                    SdkLog.e(
                        "TrackManager",
                        "track Dead. ${e.message}"
                    )
                } catch (e: Throwable) {
                    SdkLog.e(
                        "TrackManager",
                        "track Error. ${e.message}"
                    )
                } finally {
                    // Closing in finally releases the provider reference whether or not the call
                    // succeeded.
                    client.close()
                }
            }
        }
    }
}
