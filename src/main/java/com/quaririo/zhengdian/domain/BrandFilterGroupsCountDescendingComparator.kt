/*
 * Sorts brand filter groups by count, highest first, because the second argument's count is
 * compared against the first's.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class BrandFilterGroupsCountDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o2 as CollectionPosterLogic.BrandFilterGroup).count,
        (o1 as CollectionPosterLogic.BrandFilterGroup).count,
    )
}
