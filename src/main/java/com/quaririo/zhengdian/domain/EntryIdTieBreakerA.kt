/*
 * Orders items by a primary comparator and, when it reports a tie, by ascending entry id so that
 * equal items get a fixed order.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import kotlin.comparisons.compareValues

class EntryIdTieBreakerA<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val primaryResult = primary.compare(left, right)
        return if (primaryResult != 0) {
            primaryResult
        } else {
            // Both items must be EntryWithPhotos or the casts throw.
            compareValues((left as EntryWithPhotos).entry.id, (right as EntryWithPhotos).entry.id)
        }
    }
}
