/*
 * Binder service entry point that records running process ids and prepares AI resources on
 * request. The process start and stop callbacks add ids to, and remove them from, the config
 * manager's allowedStubIds. prepare first checks authorization, then chooses which resources to
 * install: all required ones when no api key is given, or the still-wrapped resources of one
 * config. It installs the first file found in each resource directory synchronously, on the
 * calling binder thread.
 */
package engine

import install.ResourceInstaller
import android.content.Context
import app.util.FloatingActivityHelper
import ai.resource.LocalResource
import ai.runtime.Logger
import auth.AuthManager
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.taiyi.sdk.transfer.core.IAICoreService
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import install.Install
import java.io.File

class AICoreEngine : IAICoreService.Stub {

    val context: Context
    val configManager: AIConfigManager

    constructor(context: Context) : super() {
        this.context = context
        configManager = AIConfigManager.shared.get(context)
    }


    override fun onProcessStart(id: String) {
        Logger.info("AICoreEngine", "onProcessStart $id")
        configManager.allowedStubIds.add(id)
    }

    override fun onProcessStop(id: String) {
        Logger.info("AICoreEngine", "onProcessStop $id")
        configManager.allowedStubIds.remove(id)
    }

    override fun prepare(request: AIRequest): AIResponse {
        val response = AIResponse.CREATOR.create(context, request)

        if (!AuthManager.authorize(request)) {
            Logger.error("AICoreEngine", "prepare $request failed, not authorized!")
            // Unauthorized requests get the response back with code 10109, and nothing is
            // installed.
            response.setCode(10109)
            return response
        }

        val lockedPool = ResourceInstaller.lockPool
        var resources: ArrayList<LocalResource> = ArrayList()
        var apiKey = request.api
        val manager = AIConfigManager.shared.get(context)

        if((apiKey == null) || (apiKey.isEmpty())) {
            resources = manager.collectRequiredResources()
        } else {
            val pair = manager.getAIConfig(apiKey, null)
            val aiConfig = pair.first
            val stats = pair.second
            // A missing, disabled or already unwrapped config leaves resources empty, so the loop
            // installs nothing and the response keeps its default code.
            if (aiConfig == null) {

            } else if (aiConfig!!.disabled) {
                Logger.warn("AIConfigurations", "getSpecResourceWrapped " + apiKey + " disabled")
            } else if (stats.resourceUnwrapped) {
                Logger.debug("AIConfigurations", "getSpecResourceWrapped $apiKey has unwrapped")
            } else {
                resources = ArrayList<LocalResource>(stats.resourceMap.values.filter { res -> !res.unwrapped })
            }
        }

        for (resource in resources) {
            val dir = File(resource.getPath())

            if (!dir.exists() || !dir.isDirectory()) {
                Logger.warn("ResourceInstaller", "preInstall $resource not exist.")
                continue
            }

            // Only the first entry returned by listFiles is used; that order is not defined, so
            // when a directory holds several files, which one is installed is not defined.
            val file = dir.listFiles()?.firstOrNull()
            if ((file == null) || !file.isFile()) {
                Logger.warn("ResourceInstaller", "preInstall " + resource + " no file.")
                continue
            }

            Logger.info("ResourceInstaller", "preInstall $resource")
            // The SHA-256 hash is computed from the file on disk just before installSync runs.
            ResourceInstaller.installSync(context, Install(resource.resourceId, resource.version,
                    file.getAbsolutePath(), file.getName(), file.length(),
                    FloatingActivityHelper.getFileSha256(file.getAbsolutePath()), resource.type, 1));
        }

        return response
    }
}
