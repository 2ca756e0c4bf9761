/*
 * When the wrapped comparator ties, orders Triples by their third component descending, so a third
 * of 5 precedes 2.
 */
package com.quaririo.zhengdian.domain

class MonthlyRecapTripleThirdDescComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return when {
            previousResult != 0 -> previousResult
            else -> compareValues(
                (b as Triple<*, *, *>).third as Comparable<*>?,
                (a as Triple<*, *, *>).third as Comparable<*>?
            )
        }
    }
}
