/*
 * Once the wrapped comparator ties, orders map entries by the second component of their Pair
 * value, largest first.
 */
package com.quaririo.zhengdian.domain

class CupPocketSecondDescComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return when {
            // A null second sorts after any non-null one here.
            previousResult != 0 -> previousResult
            else -> compareValues(
                ((b as Map.Entry<*, *>).value as Pair<*, *>).second as Comparable<*>?,
                ((a as Map.Entry<*, *>).value as Pair<*, *>).second as Comparable<*>?
            )
        }
    }
}
