/*
 * Adapts one delegate object to many framework callbacks (menus, emoji metadata loading, activity
 * result registry lookup, SQLite connections, sheet layout policy, picker changes and window
 * insets) and also keeps retry state for token requests. Each constructor tags the holder with a
 * _type and stores a delegate. Most callback methods cast delegate to the type they need, so a
 * holder serves only the callbacks that match what it was built with. The token state lives in the
 * companion: the no-arg constructor, reached through instance2, loads it from preferences,
 * addFailedCount pushes nextRequestTime back and saves it, and checkAllowUpdate reads it.
 */
package widget

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.widget.EditText

import android.view.Window

import androidx.activity.result.ActivityResultRegistry
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.appcompat.widget.Toolbar
import androidx.arch.core.util.Function
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.viewsintegration.EmojiEditTextHelper
import androidx.room.driver.SupportSQLiteConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.db.SupportSQLiteOpenHelper

import app.log.OneTrackUtil

import menu.PanelCallback
import menu.PreloadSession
import menu.SubMenuSession

import java.util.Objects
import java.util.Random
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.max

import miuix.bottomsheet.BottomSheetBehavior
import miuix.core.util.PoolRegistry
import miuix.internal.widget.ActionSheet.ArrowMode
import miuix.internal.widget.ActionSheetRootView
import miuix.pickerwidget.widget.NumberPicker
import miuix.pickerwidget.widget.TimePicker
import miuix.pickerwidget.widget.ValueChangeListener

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds an underlying delegate.
 */
class DelegateHolder(type: Int, delegate: Any? = null) :
	MenuPresenter.Callback,
	MenuBuilder.Callback,
	EmojiCompat.MetadataRepoLoader,
	Function<Void?, ActivityResultRegistry>,
	SQLiteDriver,
	c2.SheetLayoutPolicy,
	PanelCallback, ValueChangeListener, OnApplyWindowInsetsListener {
	/**
	 * Object the callbacks forward to, cast per method to Window, JSONObject, c2.SheetLayoutSpec,
	 * CoordinatorLayout, TimePicker and so on; calling a callback whose cast does not match what
	 * the holder was built with throws.
	 */
	@JvmField
	var delegate: Any? = delegate

	/**
	 * Constructor tag; only finalize reads it, and only the value 12 leads to any work there.
	 */
	val _type: Int

	init {
		this._type = type
	}

	companion object {
		@Volatile
		@JvmField
		var instance: DelegateHolder? = null
		/**
		 * Epoch millis before which checkAllowUpdate refuses updates; addFailedCount moves it
		 * forward and the no-arg constructor restores it.
		 */
		@JvmField
		var nextRequestTime: Long = 0
		@JvmField
		var failedCount: Int = 0
		@JvmField
		var invalidCount = 0
		/**
		 * The saved* copies hold the values last written to preferences; saveTokenState compares
		 * against them to skip a write when nothing changed.
		 */
		@JvmField
		var savedRequestTime: Long = 0
		@JvmField
		var savedFailedCount: Int = 0
		@JvmField
		var savedInvalidCount = 0

		@JvmStatic
		val instance2: DelegateHolder?

			get() {
				// Double-checked locking creates the holder once, and with it runs the single
				// preference load done by the no-arg constructor.
				if (instance == null) {
					synchronized(DelegateHolder::class.java) {
						if (instance == null) {
							instance = DelegateHolder()
						}
					}
				}
				return instance
			}

		@JvmStatic
		fun checkAllowUpdate(): Boolean {
			var allowed = true
			return try {
				val currentTimeMillis = System.currentTimeMillis()
				// Refuses only while now is before nextRequestTime and the gap is at most 1800000
				// ms (30 minutes); a nextRequestTime further ahead than that is ignored and
				// updates are allowed.
				if (currentTimeMillis < nextRequestTime && nextRequestTime - currentTimeMillis <= 1800000) {
					allowed = false
					OneTrackUtil.logError("TokenChecker", "not allow update, " + " nextRequestTime：" + nextRequestTime)
					return false
				}
				true
			} catch (e: Exception) {
				// If logging the refusal throws, this still returns false because allowed was
				// cleared first; a failure before that point yields true.
				OneTrackUtil.logErrorWithThrowable("TokenChecker", "checkAllowUpdate check error：", e)
				allowed
			}
		}
	}

	// Restores the persisted token check state
	constructor() : this(0) {
		// An empty preference leaves delegate null and the counters as they are; malformed JSON is
		// only printed.
		try {
			val prefString = OneTrackUtil.getPrefString("check_request_token")
			if (!TextUtils.isEmpty(prefString)) {
				this.delegate = JSONObject(prefString)
				nextRequestTime = (this.delegate as JSONObject).optLong("nextRequestTime", 0L)
				// Each current value is copied to its saved twin, so saveTokenState will not
				// rewrite state that was just loaded.
				savedRequestTime = nextRequestTime
				failedCount = (this.delegate as JSONObject).optInt("failedCount", 0)
				savedFailedCount = failedCount
				invalidCount = (this.delegate as JSONObject).optInt("invalidCount", 0)
				savedInvalidCount = invalidCount
			}
		} catch (jSONException: JSONException) {
			jSONException.printStackTrace()
		}
	}

	constructor(editText: EditText) : this(1) {
		// The helper adds the emoji text watcher and the emoji editable factory to the field.
		this.delegate = EmojiEditTextHelper(editText)
	}

	/**
	 * Type 7: open wraps this helper's writable database.
	 */
	constructor(helper: SupportSQLiteOpenHelper) : this(7, helper)

	/**
	 * Type 5: keeps the application context, which load uses to build the default emoji config.
	 */
	constructor(context: Context) : this(5, context.applicationContext)


	override fun load(helper: EmojiCompat.MetadataRepoLoaderCallback) {
		val newSingleThreadExecutor = java.util.concurrent.ThreadFactory { r ->
			Thread(r, "EmojiCompatInitializer").apply { priority = Thread.MIN_PRIORITY + 1 }
		}
		// Zero core threads, at most one worker, an unbounded queue and a 15 second keep-alive
		// with core timeout allowed mean one worker runs the load and no thread stays once idle.
		val threadPoolExecutor = ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, LinkedBlockingDeque(), newSingleThreadExecutor)
		threadPoolExecutor.allowCoreThreadTimeOut(true)
		threadPoolExecutor.execute {
			// Loads the default (font provider) emoji font through the config's own loader; the
			// executor shuts down once the result is handed on.
			try {
				// DefaultEmojiCompatConfig.create gives null when no emoji font provider is found;
				// the RuntimeException raised then is caught below and reported through onFailed.
				val config = DefaultEmojiCompatConfig.create(this.delegate as Context)
					?: throw RuntimeException("EmojiCompat font provider not available on this device.")
				config.setMetadataLoadStrategy(EmojiCompat.LOAD_STRATEGY_DEFAULT)
				// The config's own loader is reached by reflection on getMetadataRepoLoader; a
				// missing or inaccessible method ends up in onFailed through the catch below.
				val getLoader = EmojiCompat.Config::class.java.getDeclaredMethod("getMetadataRepoLoader")
				getLoader.isAccessible = true
				(getLoader.invoke(config) as EmojiCompat.MetadataRepoLoader).load(object : EmojiCompat.MetadataRepoLoaderCallback() {
					override fun onLoaded(metadataRepo: MetadataRepo) {
						// The finally block shuts the pool down even when the caller's callback
						// throws.
						try {
							helper.onLoaded(metadataRepo)
						} finally {
							threadPoolExecutor.shutdown()
						}
					}

					override fun onFailed(throwable: Throwable?) {
						try {
							helper.onFailed(throwable)
						} finally {
							threadPoolExecutor.shutdown()
						}
					}
				})
			} catch (t: Throwable) {
				// Covers failures raised before the inner loader takes over, such as the null
				// config or the reflective lookup.
				helper.onFailed(t)
				threadPoolExecutor.shutdown()
			}
		}
	}

	override fun onCloseMenu(menu: MenuBuilder, supportActionBar: Boolean) {
		// The window's callback is told that the action bar's panel closed.
		(delegate as Window).callback?.onPanelClosed(108, menu)
	}

	/**
	 * The input is ignored; the delegate itself must be the ActivityResultRegistry.
	 */
	override fun apply(input: Void?): ActivityResultRegistry {
		return this.delegate as ActivityResultRegistry
	}

	/**
	 * Only a SubMenuSession reacts, by closing its root menu with close(false); every other
	 * session is ignored.
	 */
	override fun onPanelChanged(configRecord: PreloadSession, autoStart: Boolean) {
		if (configRecord is SubMenuSession) {
			configRecord.getRootMenu().close(false)
		}
	}

	/**
	 * fileName is ignored: each call wraps the helper's writable database in a new
	 * SupportSQLiteConnection.
	 */
	override fun open(fileName: String): SQLiteConnection {
		return SupportSQLiteConnection((this.delegate as SupportSQLiteOpenHelper).writableDatabase)
	}

	override fun anchorView(): View? {
		return null
	}

	fun finalize() {
		// Only type 12 has cleanup: it passes the negated amount to the counter under PoolRegistry.pools and
		// clears counter so a later run does nothing.
		when (_type) {
			12 -> {
				val response = this.delegate as X0.SizedEntry
				val counter = response.counter as miuix.core.util.SizeCounter?
				if (counter != null) {
					val amount = response.size
					// Holding the PoolRegistry.pools lock serializes this counter change with
					// other code that locks the same object.
					synchronized(PoolRegistry.pools) { counter.add(-amount) }
					response.counter = null
				}
			}
		}
	}

	override fun arrowMode(): ArrowMode {
		return ArrowMode.ARROW_MODE_NONE
	}

	/**
	 * A null delegate makes every selection return false.
	 */
	override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
		// The toolbar's item click listener handles the item.
		val listener = this.delegate as Toolbar.OnMenuItemClickListener?
		return listener != null && listener.onMenuItemClick(item)
	}

	override fun sidePaddings(context: Context, insets: WindowInsets?): IntArray {
		// k applies on a tablet in landscape and l otherwise; verticalPaddings chooses its border
		// the same way.
		val border = if (f2.DeviceFlags.isTablet && f2.ScreenOrientation.isLandscape(context)) {
				(this.delegate as c2.SheetLayoutSpec).k
			} else {
				(this.delegate as c2.SheetLayoutSpec).l
			}

		val start: Int
		val end: Int
		// Each side takes the largest of border, bar inset and cutout inset. When the bar wins it
		// becomes bar plus border, e.g. border 16 and bar left 24 with no cutout give 40. When
		// border alone wins the result is border, e.g. bar 10 gives 16.
		if (insets != null) {
			val insets1 = insets.getInsets(WindowInsets.Type.systemBars())
			val barStart = max(border, insets1.left)
			val barEnd = max(border, insets1.right)
			val insets2 = insets.getInsets(WindowInsets.Type.displayCutout())
			var left = max(barStart, insets2.left)
			var right = max(barEnd, insets2.right)
			// On a tie between bar and cutout the cutout branch wins; e.g. border 16, cutout left
			// 80, bar left 0 gives 80, or 96 when paddingAddsToCutout is set.
			val leftIsCutout = left == insets2.left
			val rightIsCutout = right == insets2.right
			if (leftIsCutout && (delegate as c2.SheetLayoutSpec).paddingAddsToCutout) {
				left += border
			}
			if (rightIsCutout && (delegate as c2.SheetLayoutSpec).paddingAddsToCutout) {
				right += border
			}
			if (!leftIsCutout) {
				left = if (left == insets1.left) insets1.left + border else border
			}
			if (!rightIsCutout) {
				right = if (right == insets1.right) insets1.right + border else border
			}
			start = left
			end = right
		} else {
			start = border
			end = border
		}
		return intArrayOf(start, end)
	}

	/**
	 * The total bar and cutout insets are taken from width before converting to dp. Each side's
	 * padding is that side's larger inset plus the border, or the max of the two when the cutout
	 * supplies it and paddingAddsToCutout is false.
	 */
	override fun contentWidth(context: Context, width: Int, windowInsets: WindowInsets?): Int {
		val startInset: Int
		val endInset: Int
		val startPadding: Int
		val endPadding: Int
		var horizontalInsets = 0
		var startIsCutout = false
		var endIsCutout = false

		// Extract insets if available
		if (windowInsets != null) {
			val insetsSystemBars = windowInsets.getInsets(WindowInsets.Type.systemBars())
			val insetsDisplayCutout = windowInsets.getInsets(WindowInsets.Type.displayCutout())

			val barsLeftRight = insetsSystemBars.left + insetsSystemBars.right
			val cutoutLeftRight = insetsDisplayCutout.left + insetsDisplayCutout.right
			horizontalInsets = barsLeftRight + cutoutLeftRight

			startInset = max(insetsSystemBars.left, insetsDisplayCutout.left)
			startIsCutout = startInset == insetsDisplayCutout.left

			endInset = max(insetsSystemBars.right, insetsDisplayCutout.right)
			endIsCutout = endInset == insetsDisplayCutout.right
		} else {
			startInset = 0
			endInset = 0
		}

		// Available width in dp
		val dp = miuix.core.util.DimensionUtils.pxToDp(context, (width - horizontalInsets).toFloat())
		val delegate = this.delegate as c2.SheetLayoutSpec

		// Calculate effective left and right paddings
		if (dp <= 0 || dp > 360) {
			if (360 >= dp || dp > 394) {
				return delegate.m
			} else {
				// When this side's inset comes from the cutout and paddingAddsToCutout is false, the padding
				// overlaps the cutout (max) instead of adding to it.
				startPadding = (if (startIsCutout && !delegate.paddingAddsToCutout) {
					max(startInset, delegate.l)
				} else {
					delegate.l + startInset
				})
				val border = delegate.l
				endPadding = if (endIsCutout && !delegate.paddingAddsToCutout) {
					max(endInset, border)
				} else {
					endInset + border
				}
			}
		} else {
			startPadding = (if (startIsCutout && !delegate.paddingAddsToCutout) {
				max(startInset, delegate.k)
			} else {
				delegate.k + startInset
			})
			val border = delegate.k
			endPadding = if (endIsCutout && !delegate.paddingAddsToCutout) {
				max(endInset, border)
			} else {
				endInset + border
			}
		}

		// Remaining width after the paddings
		return width - startPadding - endPadding
	}

	override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
		val coordinatorLayout = this.delegate as CoordinatorLayout
		var applied = insets
		// Insets equal to the layout's lastWindowInsets change nothing and are returned unchanged.
		if (!Objects.equals(coordinatorLayout.lastWindowInsets, insets)) {
			val hasInsets = insets.systemWindowInsetTop > 0
			// Drawing stays enabled when there is a top system inset or a background.
			coordinatorLayout.setWillNotDraw(!hasInsets && coordinatorLayout.background == null)

			if (!applied.isConsumed) {
				val childCount = coordinatorLayout.childCount
				// Only children that fit system windows and have a behavior are offered the
				// insets. Each receives what the previous behavior returned, and the loop stops as
				// soon as one consumes them.
				for (i in 0 until childCount) {
					val childAt = coordinatorLayout.getChildAt(i)
					val behavior = (childAt.layoutParams as CoordinatorLayout.LayoutParams).behavior
					if (childAt.fitsSystemWindows && behavior != null) {
						@Suppress("UNCHECKED_CAST")
						applied = (behavior as CoordinatorLayout.Behavior<View>).onApplyWindowInsets(coordinatorLayout, childAt, applied)
						if (applied.isConsumed) {
							break
						}
					}
				}
			}
			coordinatorLayout.requestLayout()
		}
		return applied
	}

	override fun onMenuModeChange(menu: MenuBuilder) {
		(this.delegate as MenuBuilder.Callback?)?.onMenuModeChange(menu)
	}

	/**
	 * The picker and both values are not passed on; any change makes the delegate TimePicker run
	 * a().
	 */
	override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
		val noOpListener = TimePicker.k
		val timePicker = (this.delegate as TimePicker)
		timePicker.a()
	}

	override fun verticalPaddings(context: Context, insets: WindowInsets?): IntArray {
		val border = if (f2.DeviceFlags.isTablet && f2.ScreenOrientation.isLandscape(context)) {
			(this.delegate as c2.SheetLayoutSpec).k
		} else {
			(this.delegate as c2.SheetLayoutSpec).l
		}

		// Without insets both top and bottom are just the border.
		if (insets == null) {
			return intArrayOf(border, border)
		}
		val config = (delegate as c2.SheetLayoutSpec).config
		val insets1 = if (config != null && config.visibleInsetsOnly) {
			insets.getInsets(WindowInsets.Type.systemBars())
		} else {
			// Ignoring visibility keeps room for hidden bars unless config.visibleInsetsOnly asks for the visible
			// insets only.
			insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
		}
		val insets2 = insets.getInsets(WindowInsets.Type.displayCutout())
		val isFreeform = miuix.core.util.WindowMetricsCache.isFreeformWindow(context)
		// The top is the largest of bar, cutout and border, with no border added. With bar top 30,
		// cutout 0 and border 16, the top is 30.
		val top = max(max(insets1.top, insets2.top), border)
		val fallbackBottom = if (f2.DeviceFlags.b) {
			(this.delegate as c2.SheetLayoutSpec).o
		} else {
			(this.delegate as c2.SheetLayoutSpec).n
		}
		// The border is added on top of the bottom inset. When a freeform window reports a zero
		// bar bottom, o or n (chosen by f2.DeviceFlags.b) stands in for it. With n 48, no cutout
		// and border 16, the bottom is 64.
		val bottom = insets1.bottom
		return intArrayOf(top, max(if (bottom == 0 && isFreeform) fallbackBottom else bottom, insets2.bottom) + border)
	}

	override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
		val menuPresenterCallback = (delegate as Window).callback
		if (menuPresenterCallback != null) {
			// 108 is the support action bar feature id
			menuPresenterCallback.onMenuOpened(108, menu)
		}
		// Returns true whether or not the window has a callback.
		return true
	}

	/**
	 * x is the larger of displayFrame.left and half of anchorPoint.x minus arrowSize.x. It is
	 * pulled back when the space beyond it is under displayFrame.right. With anchor x 1000, arrow
	 * x 100 and left and right 20, p1 is 450, and 1000 - 450 - 100 = 450 is not under 20, so x is
	 * 450.
	 */
	override fun position(displayFrame: Rect, anchorPoint: Point, arrowSize: Point, actionSheetRootView: ActionSheetRootView): Point {
		val screenWidth = anchorPoint.x
		val availableWidth = screenWidth - arrowSize.x
		val halfAvailableWidth = availableWidth / 2
		val p = Point()
		// Calculate the adjusted x-coordinate by taking the max of displayFrame.left and halfAvailableWidth
		val p1 = max(displayFrame.left, halfAvailableWidth)
		p.x = if (screenWidth - p1 - arrowSize.x < displayFrame.right) {
			screenWidth - displayFrame.right - arrowSize.x
		} else {
			p1
		}
		p.y = anchorPoint.y - (arrowSize.y + displayFrame.bottom)
		return p
	}

	/**
	 * Returns false for every session.
	 */
	override fun onPanelSelected(task: PreloadSession): Boolean {
		if (task == null) {
			return false
		}
		return false
	}

	/**
	 * Backoff grows by a factor of 4 per failure and is capped at 1800 s. Failure 1 draws 10..40
	 * s, 2 draws 40..160, 3 draws 160..640 and 4 draws 640..1800. From 5 on, every draw is
	 * 1200..1800. The cap matches the 30-minute window in checkAllowUpdate, so each computed delay
	 * is honored there.
	 */
	fun addFailedCount() {
		failedCount++
		val timeInMillis = System.currentTimeMillis()
		val count = failedCount
		var intervalSec = 0

		// Check if failedCount is greater than 0
		if (count > 0) {
			var maxIntervalSec = 1800
			var minIntervalSec = 0
			var randomIntervalSec = 0
			try {
				// Calculate minIntervalSec and maxIntervalSec based on the failedCount condition
				if (count < 5) {
					minIntervalSec = (Math.pow(4.0, (count - 1).toDouble()).toInt() * 10).coerceAtMost(1800)
					maxIntervalSec = (Math.pow(4.0, count.toDouble()).toInt() * 10).coerceAtMost(1800)
				} else {
					minIntervalSec = 1200
				}

				// Calculate randomIntervalSec as a random value between minIntervalSec and maxIntervalSec
				randomIntervalSec = minIntervalSec + Random().nextInt(maxIntervalSec - minIntervalSec + 1)
				intervalSec = randomIntervalSec
				OneTrackUtil.logDebug("TokenChecker", "getRetryInterval failedCount：$count ,randomIntervalSec:$randomIntervalSec")

			} catch (exception: Exception) {
				// Log the details in case of an exception
				OneTrackUtil.logDebug("TokenChecker", "getRetryInterval exception maxIntervalSec：" + maxIntervalSec + "_minIntervalSec:" + minIntervalSec + "_randomIntervalSec:" + randomIntervalSec)
				OneTrackUtil.logDebug("TokenChecker", "getRetryInterval exception：$exception")
				// After an exception the delay falls back to whatever random value was drawn,
				// which is 0 if the draw itself failed, so the next request is allowed at once.
				intervalSec = randomIntervalSec
			}
		}
		// Update nextRequestTime and save the token state
		nextRequestTime = intervalSec * 1000L + timeInMillis
		OneTrackUtil.logDebug("TokenChecker", "addFiledCount nextRequestTime：$nextRequestTime")
		// failedCount is shared in the companion; saving needs this holder's delegate to be the
		// token JSONObject or null, as it is for instance2.
		saveTokenState()
	}

	/**
	 * Writes only when a counter differs from its saved copy, then syncs the copies. An exception
	 * is swallowed before the copies change, so the next call tries the write again. On a holder
	 * whose delegate is some other type the cast fails and the save is dropped.
	 */
	fun saveTokenState() {
		try {
			if (this.delegate as JSONObject? == null) {
				this.delegate = JSONObject()
			}
			if (nextRequestTime != savedRequestTime || failedCount != savedFailedCount || invalidCount != savedInvalidCount) {
				(this.delegate as JSONObject).put("nextRequestTime", nextRequestTime)
				(this.delegate as JSONObject).put("failedCount", failedCount)
				(this.delegate as JSONObject).put("invalidCount", invalidCount)
				OneTrackUtil.putPrefString("check_request_token", (this.delegate as JSONObject).toString())
				savedRequestTime = nextRequestTime
				savedFailedCount = failedCount
				savedInvalidCount = invalidCount
			}
		} catch (exception: Exception) {
		}
	}

	/**
	 * The delegate must be a BottomSheetBehavior; its B flag picks whether O or A_3 is returned.
	 */
	fun getPeekHeight(): Int {
		val delegate = delegate as BottomSheetBehavior<*>
		val return_ = if (delegate.B) {
			delegate.O
		} else {
			delegate.A_3
		}
		return  return_
	}
}
