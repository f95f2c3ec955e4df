/*
 * Static helpers shared across the app sit in the companion of an abstract class, whose abstract
 * members let subclasses set a text field's filters, caps, single-line mode and transformation
 * method. initPackageInfo has to run first: it stores the application context and version data,
 * and getSafeContext and isNetworkConnected read that context, so before it runs they work with
 * null. The Parcel helpers put an int flag ahead of an optional object, the network helpers sort
 * the active connection into a type, and parseFileItem checks one JSON entry and builds a
 * RemoteResource from it. readEmojiMetadata walks a mapped binary buffer to find an embedded
 * FlatBuffer table.
 */
package app.context

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Parcel
import android.os.Parcelable
import android.telephony.TelephonyManager
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import androidx.emoji2.text.flatbuffer.FlatBufferTable
import app.ai.format.TextHelper
import app.log.OneTrackUtil
import app.resource.RemoteResource
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.onetrack.OneTrack.NetType
import com.xiaomi.taiyi.sdk.transfer.data.AITransfer
import overscroll.physics.OverScrollManager
import java.io.IOException
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import org.json.JSONObject

abstract class AppUtil {
    abstract fun applyInputFilters(filters: Array<InputFilter?>): Array<InputFilter?>?

    abstract fun setAllCapsEnabled(allCaps: Boolean)

    abstract fun setSingleLineMode(singleLine: Boolean)

    abstract fun setTransformationMethod(method: TransformationMethod?): TransformationMethod?

    companion object {
        // Created on first use by applyLightTypeface and then shared by every TextView it styles
        // later.
        @JvmField
        var lightTypeface: Typeface? = null
        @JvmField
        var appContext: Context? = null
        // Filled in by initPackageInfo. If the package lookup fails, it stays at 0, and
        // versionCode, versionName and packageName stay at 0 or null too.
        @JvmField
        var lastUpdateTime: Long = 0
        @JvmField
        var packageName: String? = null
        // Device-protected context that getSafeContext builds once, the first time it is needed
        // while the user is still locked.
        @JvmField
        var safeContext: Context? = null

        // Reads the int flag that writeNullableTransfer writes. Any nonzero value means an object
        // follows, so the creator must read exactly what writeToParcel wrote.
        @JvmStatic
        fun <T> readNullableParcelable(parcel: Parcel, creator: Parcelable.Creator<T?>): T? {
            return if (parcel.readInt() != 0) {
                creator.createFromParcel(parcel)
            } else {
                null
            }
        }


        // Writes 1 and then the object, or only 0, so readNullableParcelable can tell which case
        // it is reading.
        @JvmStatic
        fun writeNullableTransfer(parcel: Parcel, transfer: AITransfer?, flags: Int) {
            if (transfer != null) {
                parcel.writeInt(1)  // Write flag indicating presence of transfer
                transfer.writeToParcel(parcel, flags)  // Write transfer to parcel
            } else {
                parcel.writeInt(0)  // Write flag indicating absence of transfer
            }
        }

        // Once the user is unlocked, the plain appContext is returned each time and the cache is
        // bypassed. While locked, double-checked locking on the class builds the device-protected
        // context only once. Inside the lock the unlock state is checked again, in case it changed
        // while the thread waited.
        @JvmStatic
        fun getSafeContext(): Context? {
            return if (OneTrackUtil.isUserUnlocked(appContext)) {
                appContext
            } else {
                if (safeContext == null) {
                    synchronized(AppUtil::class.java) {
                        if (safeContext == null) {
                            if (OneTrackUtil.isUserUnlocked(appContext)) {
                                OneTrackUtil.logDebug("FbeUtil", "getSafeContext return origin ctx")
                                safeContext = appContext
                            } else {
                                OneTrackUtil.logDebug("FbeUtil", "getSafeContext , create the safe ctx")
                                safeContext = appContext!!.createDeviceProtectedStorageContext()
                            }
                        }
                        safeContext
                    }
                } else {
                    safeContext
                }
            }
        }

        /**
         * 获取网络类型
         *
         * @param context Context
         * @return 网络类型， 未知网络则返回UNKNOWN
         */
        @JvmStatic
        fun getNetworkType(context: Context): NetType {
            // Returns WIFI, ETHERNET or a mobile generation for a live connection and
            // NOT_CONNECTED when there is no connected network. Any exception is logged and
            // UNKNOWN is returned.
            try {
                val cm =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo: NetworkInfo?
                networkInfo = cm.activeNetworkInfo
                OneTrackUtil.logDebug("NetworkUtil", "execute getActiveNetworkInfo()")
                if (networkInfo != null && networkInfo.isConnected) {
                    if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                        return NetType.WIFI
                    } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                        return when (networkInfo.subtype) {
                            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_GSM -> NetType.MOBILE_2G
                            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetType.MOBILE_3G
                            // The raw subtype values 19 and 20 are matched directly, not through
                            // named constants.
                            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN, 19 -> NetType.MOBILE_4G
                            20 -> NetType.MOBILE_5G
                            else -> NetType.UNKNOWN
                        }
                    } else if (networkInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                        return NetType.ETHERNET
                    }
                } else {
                    return NetType.NOT_CONNECTED
                }
            } catch (e: Exception) {
                OneTrackUtil.logErrorWithThrowable("NetworkUtil", "getNetworkState error", e)
            }
            // Reached when a connected network is none of the three handled types, or after an
            // exception.
            return NetType.UNKNOWN
        }

        // Volatile so the check outside the lock in initPackageInfo sees a write made by another
        // thread.
        @Volatile
        @JvmField
        var isInitialized: Boolean = false

        @JvmField
        var versionCode = 0
        @JvmField
        var versionName: String? = null

        // Only the first call has any effect. Its context is kept as appContext, and later calls
        // with other contexts are ignored.
        @JvmStatic
        fun initPackageInfo(context: Context) {
            if (!isInitialized) {
                synchronized(AppUtil::class.java) {
                    if (!isInitialized) {
                        appContext = context
                        try {
                            val packageInfo =
                                context.packageManager.getPackageInfo(appContext!!.packageName, 0)
                            versionCode = packageInfo.versionCode
                            versionName = packageInfo.versionName
                            lastUpdateTime = packageInfo.lastUpdateTime
                            packageName = appContext!!.packageName
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                        }
                        // Set even after NameNotFoundException, so a failed lookup is never
                        // retried.
                        isInitialized = true
                    }
                }
            }
        }

        // If creating or applying the typeface throws, the view falls back to Typeface.DEFAULT.
        @JvmStatic
        fun applyLightTypeface(tv: TextView) {
            try {
                // 优先用已加载的字体
                if (lightTypeface == null) {
                    lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                }
                tv.typeface = lightTypeface
            } catch (ex: Exception) {
                Log.w("Typography", "Failed to set [sans-serif-medium normal] typeface!", ex)
                tv.typeface = Typeface.DEFAULT
            }
        }

        // Returns false before initPackageInfo has stored a context, when there is no active
        // network, and on any exception. A network that is still connecting counts as connected.
        @JvmStatic
        fun isNetworkConnected(): Boolean {
            if (null != appContext) {
                try {
                    val cm =
                        appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkInfo = cm.activeNetworkInfo
                    OneTrackUtil.logDebug("NetworkUtil", "execute getActiveNetworkInfo()")
                    if (networkInfo != null) {
                        return (networkInfo.isConnectedOrConnecting)
                    }
                } catch (e: Exception) {
                    TextHelper.logExceptionMessage(e, StringBuilder("isNetworkConnected exception : "), "NetworkUtil")
                }
            }
            return false
        }

        @JvmField
        var booleanCache: Boolean? = null

        // Throws NullPointerException with the caller's message; any non-null value passes.
        @JvmStatic
        fun checkNotNull(
            value: Any?,
            message: String,
        ) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        // Returns null unless id, fileName and fileUrl are non-empty and version is positive.
        // fileSize and fileHash are optional and fall back to 0 and an empty string. For example,
        // {"id":"a","version":0} is rejected at the version check.
        @JvmStatic
        fun parseFileItem(jsonObj: JSONObject): RemoteResource? {
            val resId = jsonObj.optString("id")
            if (resId.isEmpty()) {
                return null
            }
            val version = jsonObj.optLong("version")
            if (version <= 0) {
                return null
            }

            val fileName = jsonObj.optString("fileName")
            if (fileName.isEmpty()) {
                return null
            }
            val fileSize = jsonObj.optLong("fileSize")
            val fileHash = jsonObj.optString("fileHash")
            val fileUrl = jsonObj.optString("fileUrl")
            if (fileUrl.isEmpty()) {
                return null
            }

            val resType: ResType? =
                try {
                    // A missing type becomes "FILE". A name that is not a ResType constant makes
                    // valueOf throw, and the entry is rejected.
                    val resTypeStr = jsonObj.optString("type", "FILE")
                    ResType.valueOf(resTypeStr)
                } catch (e: Exception) {
                    null
                }

            if (resType == null) {
                return null
            }

            val share = jsonObj.optBoolean("share")

            val item = RemoteResource(resId, version, fileName, fileSize, fileHash, fileUrl, resType, share)
            // The JSON "encrypted" flag is copied into the item's ready field, and it defaults to
            // false.
            item.ready = jsonObj.optBoolean("encrypted")
            return item
        }

        // Posts the overscroll manager's vsync callback on its choreographer, then asks the group
        // to redraw on the next animation frame.
        @JvmStatic
        fun postInvalidateWithVsync(group: ViewGroup) {
            val animationSetup = OverScrollManager.getInstance().animationSetup
            val vsyncCallback = animationSetup.vsyncCallback
            animationSetup.choreographer.postVsyncCallback(vsyncCallback)
            group.postInvalidateOnAnimation()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readEmojiMetadata(byteBuffer: MappedByteBuffer): FlatBufferTable {
            // Read EmojiMeta data for EmojiCompat with EmojiMetadata
            val byteBuf = byteBuffer.duplicate()
            // The duplicate has its own position and byte order, so the caller's buffer is not
            // moved. The header is read big-endian.
            byteBuf.order(ByteOrder.BIG_ENDIAN)
            byteBuf.position(byteBuf.position() + 4)
            // The count is read as unsigned 16 bits: bytes 0xFF 0xFE give 65534, which fails the
            // limit of 100.
            val numTables: Int = byteBuf.short.toInt() and 0xffff
            if (numTables > 100) {
                throw IOException("Cannot read metadata.")
            }
            // Skips the 6 bytes that follow the count, so the first 16-byte record comes next.
            byteBuf.position(byteBuf.position() + 6)
            var metaOffset: Long = -1
            var i = 0
            while (i < numTables) {
                val tag: Int = byteBuf.getInt()
                byteBuf.position(byteBuf.position() + 4)
                // Each record is a tag, 4 skipped bytes, an unsigned offset and 4 more skipped
                // bytes. Masking turns the raw int -1 into 4294967295, not a negative value.
                val offset: Long = byteBuf.getInt().toLong() and 0xffffffffL
                byteBuf.position(byteBuf.position() + 4)
                if (1835365473 == tag) {
                    metaOffset = offset
                    break
                }
                i++
            }
            if (metaOffset != -1L) {
                // Adding the difference to the current position puts the position at metaOffset as
                // an absolute index.
                byteBuf.position(byteBuf.position() + (metaOffset - byteBuf.position()).toInt())
                byteBuf.position(byteBuf.position() + 12)
                // Skips 12 bytes into the block and reads an unsigned entry count. Each entry is
                // 12 bytes: a tag, an offset relative to metaOffset, and an ignored int.
                var metaListSize: Long = byteBuf.getInt().toLong() and 0xffffffffL
                for (i in 0 until metaListSize) {
                    val metaTag: Int = byteBuf.getInt()
                    val metaOffsetVal: Long = byteBuf.getInt().toLong() and 0xffffffffL
                    byteBuf.getInt()
                    if (1164798569 == metaTag || 1701669481 == metaTag) {
                        // The entry's offset is added to the block start: metaOffset 1000 and an
                        // entry offset 40 give position 1040.
                        val pos: Int = (metaOffset + metaOffsetVal).toInt()
                        byteBuf.position(pos)
                        val b2 = FlatBufferTable()
                        // From here the data is read little-endian.
                        byteBuf.order(ByteOrder.LITTLE_ENDIAN)
                        val posM = byteBuf.position()
                        // The int at the current position is an offset relative to that position.
                        // If posM is 200 and the int there is 16, posFD is 216.
                        val posFD: Int = posM + byteBuf.getInt(posM)
                        b2.d = byteBuf
                        b2.a = posFD
                        // b is a minus the int stored at a: 216 minus 8 gives 208. c is the short
                        // read at that position.
                        b2.b = b2.a - byteBuf.getInt(b2.a)
                        b2.c = byteBuf.getShort(b2.b).toInt()
                        return b2
                    }
                }
            }
            // Thrown when no table record or no entry matches the tags checked above.
            throw IOException("Cannot read metadata.")
        }
    }
}
