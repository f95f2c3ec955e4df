/*
 * Static helpers for logging and for small string, collection and number operations, exposed
 * through @JvmStatic so Java callers can reach them without the object instance. The logging
 * helpers build one message from a prefix or a caller's StringBuilder plus a message or exception
 * text. They then pass it with a tag to UserLog, SdkLog, android.util.Log or the runtime Logger.
 * The rest are stateless one-liners that concatenate, build StringBuilders, reinterpret unsigned
 * values or put a fresh list into a map. The object keeps no state, so its methods can be called
 * in any order.
 */
package app.ai.format

import android.util.Log
import androidx.fragment.app.Fragment
import ai.runtime.Logger
import app.log.UserLog
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import kotlin.jvm.internal.Intrinsics

object TextHelper {

    /**
     * Mutates the caller's builder by appending exception.toString(), which is the class name
     * followed by the message when there is one, then logs the whole text.
     */
    @JvmStatic
    fun logSdkError(exception: Exception, builder: StringBuilder, tag: String) {
        builder.append(exception.toString())
        UserLog.logic(tag, builder.toString())
    }

    /**
     * A null message is concatenated as the text "null", so prefix "err: " with a null message
     * logs "err: null".
     */
    @JvmStatic
    fun logSdkError(prefix: String, message: String?, tag: String) {
        SdkLog.e(tag, prefix + message)
    }

    /**
     * Gives the same output as the String overload of logSdkError, except the type forbids a null
     * message; both write through SdkLog.e.
     */
    @JvmStatic
    fun logSdkMessage(prefix: String, message: String, tag: String) {
        SdkLog.e(tag, prefix + message)
    }

    @JvmStatic
    fun concatStrings(a: String, b: String): String {
        return a + b
    }

    @JvmStatic
    fun logAndroidError(exception: Exception, builder: StringBuilder, tag: String) {
        builder.append(exception.toString())
        Log.e(tag, builder.toString())
    }

    /**
     * Character.toChars throws IllegalArgumentException for any argument that is not a valid
     * Unicode code point, so the call returns normally only when all five are valid; the built
     * strings are not returned.
     */
    @JvmStatic
    fun validateCodePoints(ch1: Int, ch2: Int, ch3: Int, ch4: Int, ch5: Int) {
        val s1 = String(Character.toChars(ch1))
        val s2 = String(Character.toChars(ch2))
        val s3 = String(Character.toChars(ch3))
        val s4 = String(Character.toChars(ch4))
        val s5 = String(Character.toChars(ch5))
    }

    /**
     * Appends only the message, so a throwable without one adds the text "null" to the builder
     * before logging.
     */
    @JvmStatic
    fun logThrowable(throwable: Throwable, builder: StringBuilder, tag: String) {
        builder.append(throwable.message)
        UserLog.logic(tag, builder.toString())
    }

    /**
     * Int arithmetic wraps on overflow. Example: value "a" (hash 97), baseHash 3 and seed 31 give
     * (97 + 3) * 31 = 3100.
     */
    @JvmStatic
    fun hashCombine(baseHash: Int, seed: Int, value: String): Int {
        return (value.hashCode() + baseHash) * seed
    }

    /**
     * Checks both arguments against null under the given parameter names.
     */
    @JvmStatic
    fun iteratorChecked(iterable: Iterable<*>?, name: String, block: Function1<*, *>?, message: String): Iterator<*> {
        Intrinsics.checkNotNullParameter(iterable, name)
        Intrinsics.checkNotNullParameter(block, message)
        // The non-null assertion cannot fail here, because checkNotNullParameter has already
        // thrown NullPointerException naming the parameter when iterable is null.
        return iterable!!.iterator()
    }

    @JvmStatic
    fun logExceptionMessage(exception: Exception, builder: StringBuilder, tag: String) {
        builder.append(exception.message)
        UserLog.logic(tag, builder.toString())
    }

    /**
     * Replaces any value already stored under key and returns the new empty list, so the caller
     * fills it in place.
     */
    @JvmStatic
    fun putNewListInMap(map: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
        val newList = ArrayList<Any?>()
        map[key] = newList
        return newList
    }

    @JvmStatic
    fun logToAiLog(prefix: String, message: String?, tag: String) {
        Logger.info(tag, prefix + message)
    }

    @JvmStatic
    fun logWarning(prefix: String, message: String?, tag: String) {
        Logger.warn(tag, prefix + message)
    }

    /**
     * toInt reinterprets the bits, so values above Int.MAX_VALUE become negative: 4294967295u
     * gives -1, and with b = 1 the result is 0.
     */
    @JvmStatic
    fun addUInt(a: UInt, b: Int): Int {
        return a.toInt() + b
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a bad index; toULong keeps the bits, so a stored
     * -1L reaches the callback as 18446744073709551615.
     */
    @JvmStatic
    fun invokeULongAt(array: LongArray, index: Int, callback: (ULong) -> Any?): Any? {
        return callback(array[index].toULong())
    }

    /**
     * The output order differs from the parameter order: (5, "x", "y") gives "x5y".
     */
    @JvmStatic
    fun appendIntAndString(b: Int, a: String, c: String): String {
        return a + b + c
    }

    /**
     * The separator goes between the two numbers: ("w", 3, 4, "x") gives "w3x4".
     */
    @JvmStatic
    fun concatWithInts(a: String, value: Int, value2: Int, separator: String): String {
        return a + value + separator + value2
    }

    /**
     * On a LinkedHashMap, replacing an existing key keeps that key's original iteration position,
     * while a new key goes last.
     */
    @JvmStatic
    fun putNewList(map: LinkedHashMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
        val newList = ArrayList<Any?>()
        map[key] = newList
        return newList
    }

    @JvmStatic
    fun appendTwoAndGet(builder: StringBuilder, a: String, b: String): String {
        builder.append(a)
        builder.append(b)
        return builder.toString()
    }

    @JvmStatic
    fun appendString(a: String, b: String): String {
        return a + b
    }

    @JvmStatic
    fun appendInt(value: Int, a: String): String {
        return a + value
    }

    /**
     * Reads endInclusive even when the range is empty: 5..1 with value 2 gives 3.
     */
    @JvmStatic
    fun addRangeEnd(range: IntRange, value: Int): Int {
        return range.endInclusive + value
    }

    @JvmStatic
    fun appendFragment(a: String, fragment: Fragment, c: String): String {
        return a + fragment + c
    }

    @JvmStatic
    fun joinThree(a: String, b: String, c: String): String {
        return a + b + c
    }

    /**
     * Returns the builder rather than a String so callers can keep appending.
     */
    @JvmStatic
    fun newBuilderJoin(a: String, b: String, c: String): StringBuilder {
        val sb = StringBuilder(a)
        sb.append(b)
        sb.append(c)
        return sb
    }

    /**
     * toUShort keeps the bits: a stored -1 reaches the callback as 65535.
     */
    @JvmStatic
    fun invokeUShortAt(array: ShortArray, index: Int, callback: (UShort) -> Any?): Any? {
        return callback(array[index].toUShort())
    }

    @JvmStatic
    fun appendLong(a: String, value: Long): String {
        return a + value
    }

    /**
     * Example: ("r", 1, 2, "-", ")") builds "r1-2)".
     */
    @JvmStatic
    fun builderWithInts(a: String, value1: Int, value2: Int, separator: String, suffix: String): StringBuilder {
        val sb = StringBuilder(a)
        sb.append(value1)
        sb.append(separator)
        sb.append(value2)
        sb.append(suffix)
        return sb
    }

    @JvmStatic
    fun newBuilderJoin(a: String, b: String, c: String, d: String, e: String): StringBuilder {
        val sb = StringBuilder(a)
        sb.append(b)
        sb.append(c)
        sb.append(d)
        sb.append(e)
        return sb
    }

    @JvmStatic
    fun builderWithInt(value: Int, a: String, b: String): StringBuilder {
        val sb = StringBuilder(a)
        sb.append(value)
        sb.append(b)
        return sb
    }

    @JvmStatic
    fun concat(a: String, b: String, suffix: String): String {
        return a + b + suffix
    }
}
