/*
 * Supplies the view factory for the plugin context's inflater. A tag name is resolved first
 * through the inflating context's class loader and then through the plugin's, with unqualified
 * names tried under android.view. and android.widget. Only a ViewStub is returned from here; other
 * classes that load are constructed and dropped, leaving the inflater to create them. A name no
 * loader resolves goes to the base inflater's own factories.
 */
package plugin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub

import com.xiaomi.taiyi.plugin.api.PluginLog

class PluginInflaterFactory(

    val pluginId: String,

    val pluginCtx: PluginContext,

    val baseInflater: LayoutInflater,

    ) : LayoutInflater.Factory2, LayoutInflater.Factory {

    /**
     * Tried in order, so "Button" probes android.view.Button before android.widget.Button.
     */
    private val viewPackagePrefixes = arrayOf("android.view.", "android.widget.")

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return onCreateView(null, name, context, attrs)
    }

    override fun onCreateView(
        curView: View?,
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        var preCls = loadViewClass(context.classLoader, name)
        // The view is built with the context whose loader found the class: the given one, or the
        // plugin context when only the plugin loader found it.
        val realCtx = if (preCls == null) {
            preCls = loadViewClass(pluginCtx.classLoader, name)
            pluginCtx
        } else {
            context
        }

        if (preCls == null) {
            PluginLog.w("PluginInflaterFactory", "onCreateView [$pluginId] $name by plugin failed!")
            // The fallback needs a parent view, and it skips factories of this class so the call
            // can't come back here.
            if (curView != null && baseInflater.factory2 != null && baseInflater.factory2 !is PluginInflaterFactory) {
                return baseInflater.factory2.onCreateView(curView, name, context, attrs)
            }
            if (curView != null && baseInflater.factory != null && baseInflater.factory !is PluginInflaterFactory) {
                return baseInflater.factory.onCreateView(name, context, attrs)
            }
            return null
        }

        try {
            val clz = preCls
            // A view class without a public (Context, AttributeSet) constructor throws here; the
            // catch logs it and the method returns null.
            val constructor = clz.getConstructor(Context::class.java, AttributeSet::class.java)
            constructor.isAccessible = true
            val preView = constructor.newInstance(realCtx, attrs)
            // Only a ViewStub is handed back; other views are left to the inflater
            if (preView is ViewStub) {
                // A ViewStub inflates its layout later, so it gets its own inflater bound to the
                // context that loaded its class.
                val curInflater = baseInflater.cloneInContext(realCtx)
                preView.layoutInflater = curInflater
                return preView
            }
            return null
        } catch (e: Exception) {
            PluginLog.w("PluginInflaterFactory", "onCreateView [$pluginId] $name newInstance failed! ${e.message}")
        }
        return null
    }

    /**
     * A class that isn't a View makes asSubclass throw ClassCastException, which is caught like a
     * missing class and yields null.
     */
    private fun loadViewClass(loader: ClassLoader, name: String): Class<out View>? {
        if (name.contains(".")) {
            try {
                return loader.loadClass(name).asSubclass(View::class.java)
            } catch (e: Exception) {
            }
        } else {
            viewPackagePrefixes.forEach { prefix ->
                var viewClass: Class<out View>? = null
                try {
                    viewClass = loader.loadClass(prefix + name).asSubclass(View::class.java)
                } catch (e: Exception) {
                    // not found under this prefix, try the next one
                }
                if (viewClass != null) {
                    return viewClass
                }
            }
        }
        return null
    }
}
