/*
 * Settles ties that previous leaves on cup snapshots by id, ascending. Placed after the sticker
 * ordering, it makes equal-sticker snapshots sort the same way on every run.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class CupWallStatsThenByIdAfterStickerComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = previous.compare(o1, o2).let { comparison ->
        if (comparison == 0) {
            compareValues(
                (o1 as CollectionPosterLogic.CupSnapshot).id,
                (o2 as CollectionPosterLogic.CupSnapshot).id,
            )
        } else {
            comparison
        }
    }
}
