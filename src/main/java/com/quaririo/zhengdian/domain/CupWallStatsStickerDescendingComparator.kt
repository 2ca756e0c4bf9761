/*
 * Sorts cup snapshots by hasStickerImage, descending, by swapping the arguments. For Booleans,
 * this puts true ahead of false.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class CupWallStatsStickerDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o2 as CollectionPosterLogic.CupSnapshot).hasStickerImage,
        (o1 as CollectionPosterLogic.CupSnapshot).hasStickerImage,
    )
}
