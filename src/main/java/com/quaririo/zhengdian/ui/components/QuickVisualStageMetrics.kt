/*
 * Holds the centered layout (progress 0) and the split layout (progress 1), and interpolates
 * linearly between them. Progress is not clamped, so values outside 0..1 extrapolate.
 */
package com.quaririo.zhengdian.ui.components

internal data class QuickVisualStageMetrics(
    val totalWidthPx: Float,
    val stageHeightPx: Float,
    val spacingPx: Float,
    val rightWidthPx: Float,
    val leftWidthCenteredPx: Float,
    val leftXCenteredPx: Float,
    val leftWidthSplitPx: Float,
    val leftXSplitPx: Float,
    val rightXSplitPx: Float,
    val tuckedRightXPx: Float,
) {
    fun currentLeftWidth(progress: Float): Float =
        leftWidthCenteredPx + (leftWidthSplitPx - leftWidthCenteredPx) * progress

    fun currentLeftX(progress: Float): Float =
        leftXCenteredPx + (leftXSplitPx - leftXCenteredPx) * progress

    /**
     * The right panel moves from its tucked x to its split x while its width stays rightWidthPx.
     */
    fun currentRightX(progress: Float): Float =
        tuckedRightXPx + (rightXSplitPx - tuckedRightXPx) * progress
}
