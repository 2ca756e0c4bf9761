/*
 * Breaks ties left by the wrapped comparator by brandName, ascending, on brand filter groups. Any
 * nonzero result from previous is returned unchanged, so the wrapped comparator's order always
 * comes first.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class BrandFilterGroupsThenByBrandNameComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = previous.compare(o1, o2).let { comparison ->
        if (comparison == 0) {
            compareValues(
                (o1 as CollectionPosterLogic.BrandFilterGroup).brandName,
                (o2 as CollectionPosterLogic.BrandFilterGroup).brandName,
            )
        } else {
            comparison
        }
    }
}
