/*
 * Provides shared empty arrays and binary searches over the sorted prefix of int and long arrays.
 */
package app.collection

object ArrayBinarySearch {

    val EMPTY_INTS = IntArray(0)

    val EMPTY_OBJECTS = Array<Any?>(0) {}

    /**
     * Searches the first [size] elements of a sorted array; returns the index, or the
     * inverted insertion point when not found.
     */
    fun binarySearchInt(array: IntArray, size: Int, value: Int): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            // The unsigned shift halves the sum correctly even if lo + hi overflows Int.
            val mid: Int = (lo + hi).ushr(1)
            val midVal = array[mid]
            if (midVal < value) {
                lo = mid + 1
            } else if (midVal > value) {
                hi = mid - 1
            } else {
                return mid
            }
        }
        // Example: for [2, 5, 9] with size 3 and value 6, the loop ends with lo = 2 and returns
        // -3, whose inv() is the insertion point 2. Size 0 returns -1, and with duplicates any
        // matching index may be returned.
        return lo.inv()
    }

    /**
     * Same search as binarySearchInt, over a LongArray.
     */
    fun binarySearchLong(array: LongArray, size: Int, value: Long): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            val mid: Int = (lo + hi).ushr(1)
            val midVal = array[mid]
            if (midVal < value) {
                lo = mid + 1
            } else if (midVal > value) {
                hi = mid - 1
            } else {
                return mid
            }
        }
        return lo.inv()
    }

}
