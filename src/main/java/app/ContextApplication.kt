package app

import android.app.Application
import plugin.PluginContext

/*
*This class is an Application class that inherits from Application,
* attaching the given plugin context as its base context.
*/
class ContextApplication(context: PluginContext) : Application() {
    init {
        // Runs at construction, so every Context call on this instance goes to the plugin context.
        this.attachBaseContext(context)
    }
}
