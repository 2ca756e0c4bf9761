/*
 * Keeps a StateFlow holding the number of trusted peers; each emitted list overwrites the count,
 * and an unchanged size triggers no new StateFlow emission.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/** 把可信 peer 列表的大小写入 `countFlow`。 */
internal class PairedPeerCountCollector(
        private val countFlow: MutableStateFlow<Int>,
) : FlowCollector<List<TrustedPeer>> {
    override suspend fun emit(value: List<TrustedPeer>) {
        countFlow.value = value.size
    }
}
