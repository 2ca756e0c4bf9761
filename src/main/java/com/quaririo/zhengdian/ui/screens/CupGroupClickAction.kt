/*
 * Click handler for a code group. After haptic feedback, a group with exactly one entry opens that
 * entry by id, a larger group opens the code view, and an empty group does nothing more.
 */
package com.quaririo.zhengdian.ui.screens

internal class CupGroupClickAction(
    private val triggerHaptic: () -> Unit,
    private val group: OtherCodeGroup,
    private val onEntryClick: (String) -> Unit,
    private val onCodeClick: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        triggerHaptic()
        when {
            group.entries.size == 1 -> onEntryClick(group.entries.first().entry.id)
            group.entries.size > 1 -> onCodeClick(group.code)
        }
    }
}
