/*
 * Breaks a primary comparator's ties on Triples by their third element in descending order.
 */
package com.quaririo.zhengdian.domain

import kotlin.comparisons.compareValues

class ThirdDescendingTieBreaker<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val primaryResult = primary.compare(left, right)
        return if (primaryResult != 0) {
            primaryResult
        } else {
            // Swapping right and left reverses the natural order, so a larger third value sorts
            // first; the values must be comparable with each other, and a null third sorts last.
            compareValues(
                (right as Triple<*, *, *>).third as Comparable<*>?,
                (left as Triple<*, *, *>).third as Comparable<*>?,
            )
        }
    }
}
