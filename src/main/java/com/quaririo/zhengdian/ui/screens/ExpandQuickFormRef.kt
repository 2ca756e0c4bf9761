/*
 * A callable wrapper: invoking it runs expandQuickForm with its stored haptic callback and initial
 * session.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.ui.AddEntrySession

private class ExpandQuickFormRef(
    private val triggerHaptic: () -> Unit,
    private val initialSession: AddEntrySession,
) : () -> Unit {
    override fun invoke() {
        expandQuickForm(triggerHaptic, initialSession)
    }
}
