package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Clears the "saved" flag and gives haptic feedback on every emitted value
internal class CollectionPosterSavedCollector(
  private val triggerHaptic: () -> Unit,
  private val savedState: MutableState<Boolean>,
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    // The emitted value itself is ignored; only the fact of an emission matters.
    savedState.value = false
    triggerHaptic()
  }
}
