package com.quaririo.zhengdian.ui.screens

/**
 * Click handler that runs [triggerHaptic], then [onStartAddEntry].
 */
internal class HapticAddEntryAction(
    private val triggerHaptic: () -> Unit,
    private val onStartAddEntry: () -> Unit,
) : () -> Unit {
    /**
     * Haptic feedback fires before the add flow starts.
     */
    override fun invoke() {
        triggerHaptic()
        onStartAddEntry()
    }
}
