/*
 * Sizes and positions a popup described by a PopupSpec, and also acts as a ViewModel factory and a
 * profile-installer diagnostics logger. The layout path runs measure first, which writes
 * contentHeight, contentWidth, width and height into the spec. Then isOverflow, computeY and
 * computeX read those values, and may shrink height or width so the popup fits the display
 * rectangle minus its insets. Height is handled as content plus a fixed 70, and the placement
 * limits are offset by 35. The companion adds a shape builder that clamps corner radii and a pass
 * that drops track messages whose app resolves to no project.
 */
package app.ai.callback

import android.content.Context
import android.graphics.RectF
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.config.ProjectInfo
import app.config.PubSubConfigManager
import download.DatabaseCallback
import app.log.OneTrackUtil
import app.log.RegionUtils
import app.popup.PopupLayoutStrategy
import app.popup.PopupSpec
import app.util.SystemUtils
import com.xiaomi.aiservice.configuration.db.AIDatabase
import viewmodel.CacheViewModel
import java.io.Serializable
import kotlin.math.min

/**
 * One object serves all three interfaces. layoutMode only changes toString, and the three-argument
 * constructor fixes it at 5 whatever arguments it gets.
 */
class PopupLayoutHelper : ViewModelProvider.Factory, androidx.profileinstaller.ProfileInstallDiagnostics, PopupLayoutStrategy {

    val layoutMode: Int

    constructor(type: Int) {
        this.layoutMode = type
    }

    constructor(context: Context, name: String?, callback: DatabaseCallback) {
        this.layoutMode = 5
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return CacheViewModel() as T
    }

    /**
     * With itemSizes, each entry is read as width then height. Widths are capped at maxWidth and
     * the widest is kept, while heights are summed into contentHeight. Example: items 300x40 and
     * 500x60 with maxWidth 400, maxHeight 80 and minWidth 200 give contentHeight 100, height
     * 80+70=150, contentWidth 400 and width 470. Without itemSizes, contentRect's size is copied
     * with no 70 added.
     */
    override fun measure(param: PopupSpec) {
        val sizes = param.itemSizes
        if (sizes != null) {
            val maxWidth = param.maxWidth
            // Starts as the height cap and ends as the visible content height, the smaller of the
            // cap and the summed heights.
            var maxContentWidth = param.maxHeight
            // Accumulates item heights (index 1), not widths.
            var totalWidth = 0
            var measuredContentWidth = 0

            for (size in sizes) {
                var currentItemWidth = size[0]
                val currentItemHeight = size[1]
                if (currentItemWidth > maxWidth) {
                    currentItemWidth = maxWidth
                }
                measuredContentWidth = Math.max(currentItemWidth, measuredContentWidth)
                totalWidth += currentItemHeight
            }
            // The full unclipped height is stored so isOverflow can compare it against limits
            // later.
            param.contentHeight = totalWidth

            if (totalWidth <= maxContentWidth) {
                maxContentWidth = totalWidth
            }
            param.height = maxContentWidth + 70

            val finalExpandedWidth = Math.max(measuredContentWidth, param.minWidth)
            param.contentWidth = finalExpandedWidth

            param.width = finalExpandedWidth + 70
        } else {
            val rect = param.contentRect
            param.contentHeight = rect.height()
            param.width = rect.width()
            param.height = rect.height()
        }
    }

    /**
     * Uses the unclipped contentHeight from measure and is true if it exceeds either the given
     * axis size or maxHeight. For example, contentHeight 100 with maxHeight 80 overflows even on
     * an axis of 500.
     */
    override fun isOverflow(verticalAxisSize: Int, param: PopupSpec): Boolean {
        val currentActualHeight = param.contentHeight
        return currentActualHeight > verticalAxisSize || currentActualHeight > param.maxHeight
    }

    /**
     * Maps a profile-installer result code to its constant name and logs it under the
     * ProfileInstaller tag. Codes 9 and unknown codes log an empty message.
     */
    override fun onResult(requestedHeight: Int, anchor: Serializable?) {
        val title = when (requestedHeight) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Codes 6 to 8 log at error level with anchor as the throwable, so anchor must be null or
        // a Throwable for them; the cast throws otherwise. All other codes log at debug level.
        if (requestedHeight == 6 ||
            requestedHeight == 7 ||
            requestedHeight == 8) {
            Log.e("ProfileInstaller", title, anchor as Throwable?)
        } else {
            Log.d("ProfileInstaller", title)
        }
    }

    /**
     * Returns the popup's top coordinate and may rewrite params.height, so measure must run first.
     * It places the popup at the anchor if the content fits before the bottom inset. Otherwise it
     * takes whichever side of the anchor's top edge has more room, clipping the height to that
     * room. Example with top gravity, display 0..1000, no insets, anchor top 900 and height 470:
     * 900+400 does not fit, and 100 below is less than 900 above. The content stays 400, the
     * result is 900-400=500, and height stays 470.
     */
    override fun computeY(params: PopupSpec): Int {
        var finalHeight: Int
        // Top gravity: the popup starts at the anchor's top edge.
        if ((params.gravity and Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            val anchorRect = params.anchorRect
            val availableRect = params.displayRect
            val padding = params.insets
            val measuredContentHeight = params.height - 70
            var anchorTop = anchorRect.top
            val availableTopLimit = availableRect.top + padding.top

            // The start is clamped so it never sits above the display top plus the top inset.
            if (anchorTop < availableTopLimit) {
                anchorTop = availableTopLimit
            }

            // The content fits below the start, so only the 35 offset is applied and height is
            // left unchanged.
            if (anchorTop + measuredContentHeight < availableRect.bottom - padding.bottom) {
                finalHeight = anchorTop - 35
            } else {
                // Room above the anchor's top is compared with room below it; a tie goes below.
                val distanceToAnchorTop = anchorRect.top - availableRect.top
                if (availableRect.bottom - anchorRect.top >= distanceToAnchorTop) {
                    var heightToBottomRule =
                        (availableRect.bottom - padding.bottom) - anchorTop

                    // A negative value means the start is already past the usable bottom. The
                    // popup is then pinned to the bottom inset with as much content as the usable
                    // display height allows.
                    if (heightToBottomRule < 0) {
                        heightToBottomRule =
                            minOf(measuredContentHeight, availableRect.height() - padding.top - padding.bottom)
                        finalHeight =
                            availableRect.bottom - padding.bottom - heightToBottomRule
                    } else {
                        finalHeight = anchorTop
                    }
                    params.height = 70 + heightToBottomRule
                } else {
                    // Places the popup above the anchor, limited to the space above minus the top
                    // inset. If that space is negative, it falls back to the usable display
                    // height.
                    var heightFromAnchorRule = minOf(measuredContentHeight, distanceToAnchorTop - padding.top)
                    if (heightFromAnchorRule < 0) {
                        heightFromAnchorRule = minOf(measuredContentHeight, availableRect.height() - padding.top - padding.bottom)
                    }
                    finalHeight = anchorRect.top - heightFromAnchorRule
                    params.height = 70 + heightFromAnchorRule
                }
            }
        } else {
            // Any other vertical gravity starts the popup at the anchor's bottom edge, with the
            // same clamping and fallbacks as the top branch.
            val anchorRect = params.anchorRect
            val availableRect = params.displayRect
            val padding = params.insets
            val measuredContentHeight = params.height - 70

            var anchorBottom = anchorRect.bottom
            val availableTopLimit = availableRect.top + padding.top
            if (anchorBottom < availableTopLimit) {
                anchorBottom = availableTopLimit
            }

            if (anchorBottom + measuredContentHeight < availableRect.bottom - padding.bottom) {
                finalHeight = anchorBottom - 35
            } else {
                // The side choice still measures from the anchor's top, not from anchorBottom.
                val distanceToAnchorTop = anchorRect.top - availableRect.top
                if (availableRect.bottom - anchorRect.top >= distanceToAnchorTop) {
                    var heightToBottomRule =
                        (availableRect.bottom - padding.bottom) - anchorBottom

                    if (heightToBottomRule < 0) {
                        heightToBottomRule =
                            minOf(measuredContentHeight, availableRect.height() - padding.top - padding.bottom)
                        finalHeight =
                            availableRect.bottom - padding.bottom - heightToBottomRule
                    } else {
                        finalHeight = anchorBottom
                    }
                    params.height = heightToBottomRule + 70
                } else {
                    // The above-anchor placement ends at the anchor's top, not its bottom.
                    var heightFromAnchorRule = minOf(measuredContentHeight, distanceToAnchorTop - padding.top)
                    if (heightFromAnchorRule < 0) {
                        heightFromAnchorRule = minOf(measuredContentHeight, availableRect.height() - padding.top - padding.bottom)
                    }
                    params.height = heightFromAnchorRule + 70
                    finalHeight = anchorRect.top - heightFromAnchorRule
                }
                // In this branch both fallback placements are also shifted up by 35, which the
                // top-gravity fallbacks are not.
                finalHeight -= 35
            }
        }
        return finalHeight
    }

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Returns the popup's left coordinate and may shrink params.width. START and END gravities are
     * first resolved to LEFT or RIGHT using layoutDirection. Each case keeps the popup between
     * leftLimit and rightLimit, which extend 35 past the insets. When the two limits conflict, the
     * left limit wins and the width is trimmed.
     */
    override fun computeX(params: PopupSpec): Int {
        val resolvedGravity = Gravity.getAbsoluteGravity(params.gravity, params.layoutDirection)

        when (resolvedGravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            // Centred on the anchor, pushed left to fit rightLimit, then right to fit leftLimit.
            // Example: anchor centre 100, width 300 and display 0..1080 with no insets give -50,
            // which is clamped to -35, and the width stays 300.
            Gravity.CENTER_HORIZONTAL -> {
                val anchorRect = params.anchorRect
                val availableRect = params.displayRect
                val padding = params.insets
                val measuredWidth = params.width
                var positionX = anchorRect.centerX() - (measuredWidth / 2)
                val rightLimit = availableRect.right - padding.right + 35

                if (positionX + measuredWidth > rightLimit) {
                    positionX = rightLimit - measuredWidth
                }

                val leftLimit = availableRect.left + padding.left - 35
                if (positionX < leftLimit) {
                    positionX = leftLimit
                }

                if (positionX + measuredWidth > rightLimit) {
                    params.width = rightLimit - positionX
                } else {
                    params.width = measuredWidth
                }
                return positionX
            }

            // The right edge sits 35 past the anchor's right edge but never past rightLimit.
            Gravity.RIGHT -> {
                val anchorRect = params.anchorRect
                val availableRect = params.displayRect
                val padding = params.insets
                val measuredWidth = params.width
                val rightLimit = availableRect.right - padding.right + 35
                // align to the anchor's right edge, but not beyond the right limit
                var positionX = minOf(anchorRect.right + 35, rightLimit) - measuredWidth

                val leftLimit = availableRect.left + padding.left - 35
                if (positionX < leftLimit) {
                    positionX = leftLimit
                }

                // If the content, starting at adjusted positionX, is too wide, reduce its width
                if (positionX + measuredWidth > rightLimit) {
                    // The trimmed width runs to the inset edge itself, which is 35 short of
                    // rightLimit.
                    params.width = availableRect.right - padding.right - positionX
                } else {
                    params.width = measuredWidth
                }
                return positionX
            }

            else -> {
                // LEFT and any unmatched horizontal gravity start 35 left of the anchor's left
                // edge.
                val anchorRect = params.anchorRect
                val availableRect = params.displayRect
                val padding = params.insets
                val measuredWidth = params.width
                var positionX = anchorRect.left - 35 // Default left alignment

                val leftLimit = availableRect.left + padding.left - 35
                if (positionX < leftLimit) {
                    positionX = leftLimit
                }

                val rightLimit = availableRect.right - padding.right + 35
                var rightEdge = positionX + measuredWidth
                if (rightEdge > rightLimit) {
                    rightEdge = rightLimit
                }
                // shift left to fit, shrinking the width if the left limit is reached
                positionX = rightEdge - measuredWidth
                if (positionX < leftLimit) {
                    params.width = rightEdge - leftLimit
                    return leftLimit
                }
                return positionX
            }
        }
    }

    /**
     * Builds the database named ai_db on the first call, stores it in AIDatabase.instance, and
     * returns the stored one afterwards. The lock held is this helper's monitor.
     */
    @Synchronized
    fun getDatabase(context: Context): AIDatabase {
        var ins = AIDatabase.instance
        if (ins == null) {
            ins = SystemUtils.buildDatabase(context, AIDatabase::class.java, "ai_db")
                .build()
            AIDatabase.instance = ins
        }
        return ins
    }

    override fun toString(): String {
        // Mode 17 prints a fixed zero content size; every other mode uses the default Object text.
        return when (layoutMode) {
            17 -> "ContentSize{ w= 0 h= 0 }"
            else -> super.toString()
        }
    }

    companion object {
        @JvmField
        var sDefault: PopupLayoutHelper? = null

        @JvmField
        var sInstance: PopupLayoutHelper? = null

        /**
         * True when dimension1 is at most (1 + density * 0.46) times (offset + scroll). Example:
         * density 1 and offset plus scroll of 100 give a bound of about 146, so 140 passes and 150
         * fails.
         */
        @JvmStatic
        fun isWithinBounds(
            dimension1: Float,
            offset: Float,
            scroll: Float,
            density: Double
        ): Boolean {
            // 0.46f is a Float widened to Double, so the factor carries float rounding.
            val densityFactor = 1.0 + density * 0.46f
            val totalScrollSpace = (offset + scroll).toDouble()
            return dimension1 <= densityFactor * totalScrollSpace
        }

        /**
         * Computes the same test as isWithinBounds.
         */
        @JvmStatic
        fun isWithinBoundsAlt(
            dimension1: Float,
            offset: Float,
            scroll: Float,
            density: Double
        ): Boolean {
            val densityFactor = 1.0 + density * 0.46f
            val totalScrollSpace = (offset + scroll).toDouble()
            return dimension1 <= densityFactor * totalScrollSpace
        }

        /**
         * Returns null when radii is null. Up to eight radii are read; NaN and missing entries
         * become 0. The pairs 0+2 and 4+6 are scaled to fit the width, and 3+5 and 7+1 to fit the
         * height. Example: width 100 with radii 80 and 60 at indices 0 and 2 sums to 140, which
         * scales them to about 57.1 and 42.9. Each corner then takes the smaller of its two
         * values.
         */
        @JvmStatic
        fun createSmoothShape(
            rect: RectF,
            radii: FloatArray?,
            param3: Float,
            param4: Float
        ): miuix.smooth.SmoothRectShape? {
            if (radii == null) {
                return null
            }

            val width = rect.width()
            val height = rect.height()
            // The same value is used as the shape's smoothness and as every corner's.
            val density = 0.800000011920929

            val shapeDescriptor = miuix.smooth.SmoothRectShape().apply {
                this.width = width
                this.height = height
                this.smoothness = density
                this.topLeft = null
                this.topRight = null
                this.bottomRight = null
                this.bottomLeft = null
            }

            val adjustedRadii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
            var copyIndex = 0
            val maxCopyIndex = Math.min(8, radii.size)
            while (copyIndex < maxCopyIndex) {
                if (!java.lang.Float.isNaN(radii[copyIndex])) {
                    adjustedRadii[copyIndex] = radii[copyIndex]
                }
                copyIndex++
            }

            var A_val = adjustedRadii[0]
            var B_val = adjustedRadii[1]
            var C_val = adjustedRadii[2]
            var D_val = adjustedRadii[3]
            var E_val = adjustedRadii[4]
            var F_val = adjustedRadii[5]
            var G_val = adjustedRadii[6]
            var H_val = adjustedRadii[7]

            // scale down opposite radii whose sum exceeds the side length
            var sideSum = A_val + C_val

            if (sideSum > width) {
                A_val = A_val * width / sideSum
                C_val = C_val * width / sideSum
            }

            var heightSum = D_val + F_val
            if (heightSum > height) {
                D_val = D_val * height / heightSum
                F_val = F_val * height / heightSum
            }

            sideSum = E_val + G_val
            if (sideSum > width) {
                E_val = E_val * width / sideSum
                G_val = G_val * width / sideSum
            }

            heightSum = H_val + B_val
            if (heightSum > height) {
                H_val = H_val * height / heightSum
                B_val = height * B_val / heightSum
            }

            // The corners were cleared when the shape was built, so each call creates four new
            // corner objects.
            if (shapeDescriptor.topLeft == null) shapeDescriptor.topLeft = miuix.smooth.SmoothCorner()
            if (shapeDescriptor.topRight == null) shapeDescriptor.topRight = miuix.smooth.SmoothCorner()
            if (shapeDescriptor.bottomRight == null) shapeDescriptor.bottomRight = miuix.smooth.SmoothCorner()
            if (shapeDescriptor.bottomLeft == null) shapeDescriptor.bottomLeft = miuix.smooth.SmoothCorner()

            // The last argument is the corner index, 0 to 3, in the order the fields are named:
            // top-left, top-right, bottom-right, bottom-left.
            shapeDescriptor.topLeft.set(min(A_val, B_val), rect, param3, param4, density, 0)
            shapeDescriptor.topRight.set(min(C_val, D_val), rect, param3, param4, density, 1)
            shapeDescriptor.bottomRight.set(
                min(E_val, F_val),
                rect,
                param3,
                param4,
                density,
                2
            )
            shapeDescriptor.bottomLeft.set(min(G_val, H_val), rect, param3, param4, density, 3)

            return shapeDescriptor
        }

        /**
         * Finds each message's project either through the app-to-project map or by querying by
         * appId. Messages with no project or an empty project name are dropped from messages, and
         * their ids from ids. Kept messages get a project name, a topic and fresh default
         * attributes. The fixed monitor event name instead gets a fixed project name and the phone
         * topic.
         */
        @JvmStatic
        fun removeEventsWithoutApp(instance: PopupLayoutHelper, messageBatch: MessageBatch) {
            val iterator = messageBatch.messages.iterator()
            val idsToRemove = ArrayList<Long>()

            while (iterator.hasNext()) {
                // Every element must be a TrackMessage; the cast throws otherwise.
                val event = iterator.next() as TrackMessage
                val appId = event.appId
                val configManager = PubSubConfigManager.getInstance()
                val projectIdFromAppMap = (configManager.appIdMap as Map<*, *>)[appId] as String?
                var bean: ProjectInfo? = null
                // A mapped project id is looked up in the token cache first, and the database is
                // queried only on a cache miss.
                if (OneTrackUtil.isValidString(projectIdFromAppMap)) {
                    if (TextUtils.isEmpty(projectIdFromAppMap)) {
                        bean = null
                    } else {
                        bean = (configManager.tokenCache as Map<*, *>)[projectIdFromAppMap] as ProjectInfo?
                        if (bean == null) {
                            bean = configManager.queryProjectBean("projectId", projectIdFromAppMap)
                        }
                    }
                } else {
                    bean = configManager.queryProjectBean("appId", appId)
                }

                if (bean == null || TextUtils.isEmpty(bean.projectName)) {
                    idsToRemove.add(event.id)
                    // Removing through the iterator keeps the loop valid while the messages list
                    // shrinks.
                    iterator.remove()
                } else {
                    val tag = event.eventName
                    if ("onetrack_monitor" == tag) {
                        event.projectName = "miui-analytics"
                        event.topic = RegionUtils.getPhoneTopic(tag)
                    } else {
                        event.projectName = bean.projectName
                        event.topic = RegionUtils.getDefaultTopic(appId)
                    }
                    event.attributes = RegionUtils.getDefaultAttributesMap()
                }
            }
            // The ids list is kept separately from messages, so the dropped ids are removed in one
            // pass after the loop.
            messageBatch.ids.removeAll(idsToRemove)
        }
    }
}
