/*
 * Ranks monthly snapshots by CollectionPosterLogic.score, highest first. Each snapshot is scored
 * on every comparison, with the arguments swapped.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MonthlySelectionScoreDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        CollectionPosterLogic.score(o2 as CollectionPosterLogic.MonthlySnapshot),
        CollectionPosterLogic.score(o1 as CollectionPosterLogic.MonthlySnapshot),
    )
}
