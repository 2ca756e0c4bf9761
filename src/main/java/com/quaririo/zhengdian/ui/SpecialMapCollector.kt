/*
 * Wraps a downstream collector so each emitted entry list is turned into a CityJournal on
 * Dispatchers.Default and then forwarded; SpecialMapFlow creates one for each collection.
 */
package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.db.EntryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialMapCollector(
    private val downstream: FlowCollector<CityJournal>,
    private val transform: suspend (List<EntryEntity>) -> CityJournal
) : FlowCollector<List<EntryEntity>> {

    override suspend fun emit(value: List<EntryEntity>) {
        // Run the transform on the default dispatcher.
        val mapped = withContext(Dispatchers.Default) { transform(value) }
        // withContext has already returned at this point, so the value is emitted in the
        // collector's own context, which is where flows must emit.
        downstream.emit(mapped)
    }
}
