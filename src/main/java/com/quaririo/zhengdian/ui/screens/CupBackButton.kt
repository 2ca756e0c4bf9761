/*
 * Wraps a Material icon button that, when tapped, fires haptic feedback and then the back
 * callback, and shows the themed back arrow inside it.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

private class CupBackButton(
    private val triggerHaptic: () -> Unit,
    private val onBack: () -> Unit,
    private val colors: ZhengdianColors,
) {
    @Composable
    fun Content() {
        IconButton(onClick = {
            triggerHaptic()
            onBack()
        }) {
            CupBackIcon(colors).Content()
        }
    }

}
