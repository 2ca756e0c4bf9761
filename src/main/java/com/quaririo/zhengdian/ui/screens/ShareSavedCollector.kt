/*
 * Collects an Int flow as a signal: each emission, whatever its value, clears the saved flag and
 * then fires the haptic callback.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class ShareSavedCollector(
    private val triggerHaptic: () -> Unit,
    private val saved: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        saved.value = false
        triggerHaptic()
    }
}
