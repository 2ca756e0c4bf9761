/*
 * A modal record whose properties are Compose state, so changes made through the internal setters
 * recompose whatever reads them. The id stays fixed so the controller can match entries by it.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class FullscreenModalEntry(
    val id: Long,
    lightSystemBars: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    var lightSystemBars by mutableStateOf(lightSystemBars)
        internal set
    var onDismiss by mutableStateOf(onDismiss)
        internal set
    var content by mutableStateOf(content)
        internal set
}
