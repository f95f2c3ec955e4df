/*
 * Merges a plugin's resource table with the host's. Most overridden lookups ask the plugin's
 * Resources first and repeat the same call on the host's Resources when the plugin throws
 * NotFoundException. An id present in both tables resolves to the plugin entry, and the host
 * answers only what the plugin lacks. If the host also lacks it, the host's NotFoundException
 * reaches the caller. PluginContext builds one from the resources loaded from the plugin APK plus
 * the parent context's resources, and creates its theme from it.
 */
package plugin

import android.content.res.AssetFileDescriptor
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.graphics.Movie
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue

import java.io.IOException
import java.io.InputStream

/**
 * The superclass gets the plugin's assets, display metrics and configuration, so methods not
 * overridden here read the plugin table with no host fallback.
 */
class PluginResources(

    private val pluginResources: Resources,

    private val hostResources: Resources,

    ) : Resources(pluginResources.assets, pluginResources.displayMetrics, pluginResources.configuration) {

    /**
     * The themed overload further down follows the same plugin-then-host order.
     */
    override fun getColor(id: Int): Int {
        try {
            return pluginResources.getColor(id)
        } catch (e: NotFoundException) {
            return hostResources.getColor(id)
        }
    }

    /**
     * Only NotFoundException sends the id to the host; any other exception from the plugin side
     * reaches the caller.
     */
    override fun getColorStateList(id: Int): ColorStateList {
        try {
            return pluginResources.getColorStateList(id)
        } catch (e: NotFoundException) {
            return hostResources.getColorStateList(id)
        }
    }

    /**
     * A drawable from the host side is loaded through the host's own assets, not the plugin's.
     */
    override fun getDrawable(id: Int): Drawable {
        try {
            return pluginResources.getDrawable(id)
        } catch (e: NotFoundException) {
            return hostResources.getDrawable(id)
        }
    }

    /**
     * density is passed unchanged to whichever side answers, and the result may be null.
     */
    override fun getDrawableForDensity(id: Int, density: Int): Drawable? {
        try {
            return pluginResources.getDrawableForDensity(id, density)
        } catch (e: NotFoundException) {
            return hostResources.getDrawableForDensity(id, density)
        }
    }

    /**
     * quantity picks the plural form by the current locale's rules, for example 1 selects the
     * "one" form in English.
     */
    override fun getQuantityString(id: Int, quantity: Int): String {
        try {
            return pluginResources.getQuantityString(id, quantity)
        } catch (e: NotFoundException) {
            return hostResources.getQuantityString(id, quantity)
        }
    }

    /**
     * Example: for an id only the host defines, the plugin throws NotFoundException and the host's
     * string for that id is returned.
     */
    override fun getString(id: Int): String {
        try {
            return pluginResources.getString(id)
        } catch (e: NotFoundException) {
            return hostResources.getString(id)
        }
    }

    /**
     * Unlike getString, this keeps any styling spans in the text.
     */
    override fun getText(id: Int): CharSequence {
        try {
            return pluginResources.getText(id)
        } catch (e: NotFoundException) {
            return hostResources.getText(id)
        }
    }

    /**
     * Returns nothing; whichever side succeeds writes into outValue.
     */
    override fun getValue(id: Int, outValue: TypedValue?, resolveRefs: Boolean) {
        try {
            pluginResources.getValue(id, outValue, resolveRefs)
        } catch (e: NotFoundException) {
            hostResources.getValue(id, outValue, resolveRefs)
        }
    }

    /**
     * The caller owns the returned stream and must close it, whichever side opened it.
     */
    override fun openRawResource(id: Int): InputStream {
        try {
            return pluginResources.openRawResource(id)
        } catch (e: NotFoundException) {
            return hostResources.openRawResource(id)
        }
    }

    /**
     * On fallback the same theme object goes to the host, even when it was created from these
     * plugin resources.
     */
    override fun getColor(id: Int, theme: Theme?): Int {
        try {
            return pluginResources.getColor(id, theme)
        } catch (e: NotFoundException) {
            return hostResources.getColor(id, theme)
        }
    }

    override fun getColorStateList(id: Int, theme: Theme?): ColorStateList {
        try {
            return pluginResources.getColorStateList(id, theme)
        } catch (e: NotFoundException) {
            return hostResources.getColorStateList(id, theme)
        }
    }

    override fun getDrawable(id: Int, theme: Theme?): Drawable {
        try {
            return pluginResources.getDrawable(id, theme)
        } catch (e: NotFoundException) {
            return hostResources.getDrawable(id, theme)
        }
    }

    override fun getDrawableForDensity(id: Int, density: Int, theme: Theme?): Drawable? {
        try {
            return pluginResources.getDrawableForDensity(id, density, theme)
        } catch (e: NotFoundException) {
            return hostResources.getDrawableForDensity(id, density, theme)
        }
    }

    /**
     * formatArgs is spread back into a vararg so each argument reaches the formatter separately
     * rather than as one array.
     */
    override fun getQuantityString(id: Int, quantity: Int, vararg formatArgs: Any?): String {
        try {
            return pluginResources.getQuantityString(id, quantity, *formatArgs)
        } catch (e: NotFoundException) {
            return hostResources.getQuantityString(id, quantity, *formatArgs)
        }
    }

    override fun getString(id: Int, vararg formatArgs: Any?): String {
        try {
            return pluginResources.getString(id, *formatArgs)
        } catch (e: NotFoundException) {
            return hostResources.getString(id, *formatArgs)
        }
    }

    /**
     * The plugin is asked without def, so a missing plugin id throws and reaches the host, which
     * returns def when it also lacks the id.
     */
    override fun getText(id: Int, def: CharSequence?): CharSequence {
        try {
            return pluginResources.getText(id)
        } catch (e: NotFoundException) {
            return hostResources.getText(id, def)
        }
    }

    /**
     * Looks up by a full resource name of the form "package:type/entry" instead of an id; the
     * fallback is the same.
     */
    override fun getValue(name: String?, outValue: TypedValue?, resolveRefs: Boolean) {
        try {
            pluginResources.getValue(name, outValue, resolveRefs)
        } catch (e: NotFoundException) {
            hostResources.getValue(name, outValue, resolveRefs)
        }
    }

    /**
     * value is filled with the resource's details by whichever side opens the stream.
     */
    override fun openRawResource(id: Int, value: TypedValue?): InputStream {
        try {
            return pluginResources.openRawResource(id, value)
        } catch (e: NotFoundException) {
            return hostResources.openRawResource(id, value)
        }
    }

    /**
     * The caller should close the returned parser; the same holds for getLayout and getXml.
     */
    override fun getAnimation(id: Int): XmlResourceParser {
        try {
            return pluginResources.getAnimation(id)
        } catch (e: NotFoundException) {
            return hostResources.getAnimation(id)
        }
    }

    override fun getBoolean(id: Int): Boolean {
        try {
            return pluginResources.getBoolean(id)
        } catch (e: NotFoundException) {
            return hostResources.getBoolean(id)
        }
    }

    /**
     * The configuration comes from the plugin side; the host's is read only if that read throws
     * NotFoundException.
     */
    override fun getConfiguration(): Configuration {
        try {
            return pluginResources.configuration
        } catch (e: NotFoundException) {
            return hostResources.configuration
        }
    }

    /**
     * Returns the dimension in raw pixels as a float; the two variants below turn it into an int
     * in different ways.
     */
    override fun getDimension(id: Int): Float {
        try {
            return pluginResources.getDimension(id)
        } catch (e: NotFoundException) {
            return hostResources.getDimension(id)
        }
    }

    /**
     * Truncates toward zero, e.g. 2.7 pixels gives 2.
     */
    override fun getDimensionPixelOffset(id: Int): Int {
        try {
            return pluginResources.getDimensionPixelOffset(id)
        } catch (e: NotFoundException) {
            return hostResources.getDimensionPixelOffset(id)
        }
    }

    /**
     * Rounds and keeps any nonzero size at one pixel or more, e.g. 2.7 gives 3 and 0.2 gives 1.
     */
    override fun getDimensionPixelSize(id: Int): Int {
        try {
            return pluginResources.getDimensionPixelSize(id)
        } catch (e: NotFoundException) {
            return hostResources.getDimensionPixelSize(id)
        }
    }

    override fun getDisplayMetrics(): DisplayMetrics {
        try {
            return pluginResources.displayMetrics
        } catch (e: NotFoundException) {
            return hostResources.displayMetrics
        }
    }

    /**
     * Resources.getFloat is available from API level 29.
     */
    override fun getFloat(id: Int): Float {
        try {
            return pluginResources.getFloat(id)
        } catch (e: NotFoundException) {
            return hostResources.getFloat(id)
        }
    }

    /**
     * Resources.getFont is available from API level 26.
     */
    override fun getFont(id: Int): Typeface {
        try {
            return pluginResources.getFont(id)
        } catch (e: NotFoundException) {
            return hostResources.getFont(id)
        }
    }

    /**
     * base scales a plain fraction and pbase a parent-relative one, e.g. "50%" with base 200 gives
     * 100.
     */
    override fun getFraction(id: Int, base: Int, pbase: Int): Float {
        try {
            return pluginResources.getFraction(id, base, pbase)
        } catch (e: NotFoundException) {
            return hostResources.getFraction(id, base, pbase)
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name instead of throwing, so a 0 from the plugin
     * sends the lookup to the host.
     */
    override fun getIdentifier(name: String?, defType: String?, defPackage: String?): Int {
        try {
            val pluginId = pluginResources.getIdentifier(name, defType, defPackage)
            // A nonzero plugin id wins even when the host defines the same name.
            if (pluginId != 0) return pluginId
            return hostResources.getIdentifier(name, defType, defPackage)
        } catch (e: NotFoundException) {
            return hostResources.getIdentifier(name, defType, defPackage)
        }
    }

    override fun getIntArray(id: Int): IntArray {
        try {
            return pluginResources.getIntArray(id)
        } catch (e: NotFoundException) {
            return hostResources.getIntArray(id)
        }
    }

    override fun getInteger(id: Int): Int {
        try {
            return pluginResources.getInteger(id)
        } catch (e: NotFoundException) {
            return hostResources.getInteger(id)
        }
    }

    /**
     * A layout found in neither table throws the host's NotFoundException.
     */
    override fun getLayout(id: Int): XmlResourceParser {
        try {
            return pluginResources.getLayout(id)
        } catch (e: NotFoundException) {
            return hostResources.getLayout(id)
        }
    }

    override fun getMovie(id: Int): Movie {
        try {
            return pluginResources.getMovie(id)
        } catch (e: NotFoundException) {
            return hostResources.getMovie(id)
        }
    }

    override fun getQuantityText(id: Int, quantity: Int): CharSequence {
        try {
            return pluginResources.getQuantityText(id, quantity)
        } catch (e: NotFoundException) {
            return hostResources.getQuantityText(id, quantity)
        }
    }

    /**
     * Entry, full, package and type names come from whichever table knows the id; for an id in
     * both, the plugin's names are reported.
     */
    override fun getResourceEntryName(resid:  Int): String {
        try {
            return pluginResources.getResourceEntryName(resid)
        } catch (e: NotFoundException) {
            return hostResources.getResourceEntryName(resid)
        }
    }

    override fun getResourceName(resid: Int): String {
        try {
            return pluginResources.getResourceName(resid)
        } catch (e: NotFoundException) {
            return hostResources.getResourceName(resid)
        }
    }

    override fun getResourcePackageName(resid: Int): String {
        try {
            return pluginResources.getResourcePackageName(resid)
        } catch (e: NotFoundException) {
            return hostResources.getResourcePackageName(resid)
        }
    }

    override fun getResourceTypeName(resid: Int): String {
        try {
            return pluginResources.getResourceTypeName(resid)
        } catch (e: NotFoundException) {
            return hostResources.getResourceTypeName(resid)
        }
    }

    /**
     * Arrays are taken whole from one side; plugin and host items are never merged.
     */
    override fun getStringArray(id: Int): Array<String> {
        try {
            return pluginResources.getStringArray(id)
        } catch (e: NotFoundException) {
            return hostResources.getStringArray(id)
        }
    }

    override fun getTextArray(id: Int): Array<CharSequence> {
        try {
            return pluginResources.getTextArray(id)
        } catch (e: NotFoundException) {
            return hostResources.getTextArray(id)
        }
    }

    override fun getValueForDensity(id: Int, density: Int, outValue: TypedValue?, resolveRefs: Boolean) {
        try {
            return pluginResources.getValueForDensity(id, density, outValue, resolveRefs)
        } catch (e: NotFoundException) {
            return hostResources.getValueForDensity(id, density, outValue, resolveRefs)
        }
    }

    override fun getXml(id: Int): XmlResourceParser {
        try {
            return pluginResources.getXml(id)
        } catch (e: NotFoundException) {
            return hostResources.getXml(id)
        }
    }

    /**
     * The caller must recycle the returned TypedArray, as with obtainTypedArray below.
     */
    override fun obtainAttributes(set: AttributeSet?, attrs: IntArray?): TypedArray {
        try {
            return pluginResources.obtainAttributes(set, attrs)
        } catch (e: NotFoundException) {
            return hostResources.obtainAttributes(set, attrs)
        }
    }

    override fun obtainTypedArray(id: Int): TypedArray {
        try {
            return pluginResources.obtainTypedArray(id)
        } catch (e: NotFoundException) {
            return hostResources.obtainTypedArray(id)
        }
    }

    /**
     * The caller must close the returned descriptor.
     */
    override fun openRawResourceFd(id: Int): AssetFileDescriptor {
        try {
            return pluginResources.openRawResourceFd(id)
        } catch (e: NotFoundException) {
            return hostResources.openRawResourceFd(id)
        }
    }

    /**
     * Here an IOException, not NotFoundException, triggers the fallback, and the host parses the
     * same attrs into the same bundle.
     */
    override fun parseBundleExtra(tagName: String?, attrs: AttributeSet?, outBundle: Bundle?) {
        try {
            pluginResources.parseBundleExtra(tagName, attrs, outBundle)
        } catch (e: IOException) {
            hostResources.parseBundleExtra(tagName, attrs, outBundle)
        }
    }

    /**
     * The host fallback writes into the same outBundle the plugin side may already have partly
     * filled.
     */
    override fun parseBundleExtras(parser: XmlResourceParser?, outBundle: Bundle?) {
        try {
            pluginResources.parseBundleExtras(parser, outBundle)
        } catch (e: IOException) {
            hostResources.parseBundleExtras(parser, outBundle)
        }
    }

    /**
     * Any Throwable from the plugin side sends the update to the host; when the plugin update
     * succeeds, the host is not updated.
     */
    override fun updateConfiguration(config: Configuration?, metrics: DisplayMetrics?) {
        try {
            pluginResources.updateConfiguration(config, metrics)
        } catch (e: Throwable) {
            hostResources.updateConfiguration(config, metrics)
        }
    }
}
