/*
 * Renders the visual style selector bar in the cup wall grid. It forwards a new selection to
 * updateVisualStyle, with a haptic tick, only when it differs from the style currently in effect.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quaririo.zhengdian.domain.CupStickerVisualStyle

internal class CupWallVisualStyleItem(
    private val effectiveVisualStyle: CupStickerVisualStyle,
    private val triggerHaptic: () -> Unit,
    private val updateVisualStyle: (CupStickerVisualStyle) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope) {
        // effectiveVisualStyle is a key, so the comparison always uses the current style. Picking
        // the style that is already active does nothing, not even haptic feedback.
        val onStyleChange = remember(effectiveVisualStyle, triggerHaptic, updateVisualStyle) {
            { next: CupStickerVisualStyle ->
                if (next != effectiveVisualStyle) {
                    triggerHaptic()
                    updateVisualStyle(next)
                }
            }
        }
        CupWallVisualStyleBar(
            selectedStyle = effectiveVisualStyle,
            onStyleSelected = onStyleChange,
        )
    }
}
