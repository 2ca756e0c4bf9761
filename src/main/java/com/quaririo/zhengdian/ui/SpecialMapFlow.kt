/*
 * A Flow of CityJournal that maps each upstream entry list through transform, handing the work to
 * a new SpecialMapCollector on every collect call.
 */
package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.db.EntryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialMapFlow(
    private val upstream: Flow<List<EntryEntity>>,
    private val transform: suspend (List<EntryEntity>) -> CityJournal
) : Flow<CityJournal> {

    override suspend fun collect(collector: FlowCollector<CityJournal>) {
        upstream.collect(SpecialMapCollector(collector, transform))
    }
}
