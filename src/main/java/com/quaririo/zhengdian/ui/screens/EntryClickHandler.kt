/*
 * Fires the haptic callback, then passes the clicked entry id to the click callback.
 */
package com.quaririo.zhengdian.ui.screens

internal class EntryClickHandler(
    private val triggerHaptic: () -> Unit,
    private val onEntryClick: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(entryId: String) {
        triggerHaptic()
        onEntryClick(entryId)
    }
}
