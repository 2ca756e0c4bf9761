/*
 * Click handler for one store row: it fires the haptic callback first, then passes the captured
 * store to onSelectStore.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.domain.StoreSummary

// 分店列表行点击：触发触感后回调所选分店。
internal class AllStoresSheetBodyOnClick(
    private val triggerHaptic: () -> Unit,
    private val onSelectStore: (StoreSummary) -> Unit,
    private val store: StoreSummary
) : () -> Unit {
    override fun invoke() {
        triggerHaptic()
        onSelectStore(store)
    }
}
