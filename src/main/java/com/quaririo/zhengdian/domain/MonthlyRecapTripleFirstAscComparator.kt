/*
 * Breaks ties from the wrapped comparator by each Triple's first component ascending; the
 * component is cast to Comparable, and a null first sorts before non-null ones.
 */
package com.quaririo.zhengdian.domain

class MonthlyRecapTripleFirstAscComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return when {
            previousResult != 0 -> previousResult
            else -> compareValues(
                (a as Triple<*, *, *>).first as Comparable<*>?,
                (b as Triple<*, *, *>).first as Comparable<*>?
            )
        }
    }
}
