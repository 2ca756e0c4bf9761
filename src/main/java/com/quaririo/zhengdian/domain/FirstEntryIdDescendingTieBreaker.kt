/*
 * Sorts Triples by a primary comparator, then breaks ties by the entry id of each Triple's first
 * element, in descending order, so a larger id sorts first.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import kotlin.comparisons.compareValues

class FirstEntryIdDescendingTieBreaker<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val primaryResult = primary.compare(left, right)
        return if (primaryResult != 0) {
            primaryResult
        } else {
            // The sides are swapped on purpose, which reverses the order: with ids 3 and 7,
            // comparing 7 to 3 gives a positive result, so id 7 comes first.
            val leftEntryId = ((right as Triple<*, *, *>).first as EntryWithPhotos).entry.id
            val rightEntryId = ((left as Triple<*, *, *>).first as EntryWithPhotos).entry.id
            compareValues(leftEntryId, rightEntryId)
        }
    }
}
