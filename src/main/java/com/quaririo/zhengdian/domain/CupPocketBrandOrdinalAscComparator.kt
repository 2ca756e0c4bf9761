/*
 * Breaks ties from the wrapped comparator by the PickupBrand key of each Map.Entry, following enum
 * declaration order via ordinal.
 */
package com.quaririo.zhengdian.domain

class CupPocketBrandOrdinalAscComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return when {
            previousResult != 0 -> previousResult
            else -> compareValues(
                ((a as Map.Entry<*, *>).key as PickupBrand).ordinal,
                ((b as Map.Entry<*, *>).key as PickupBrand).ordinal
            )
        }
    }
}
