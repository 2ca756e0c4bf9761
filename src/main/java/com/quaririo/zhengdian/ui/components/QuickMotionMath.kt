/*
 * Pure geometry for a two-panel stage animation. It fits an image into bounds, maps normalized
 * crop bounds into a rect, and builds the centered and split panel layouts once as
 * QuickVisualStageMetrics. Clip and reveal values are then derived per frame from a progress
 * value. The object holds no state, so every call depends only on its arguments.
 */
package com.quaririo.zhengdian.ui.components

import com.quaririo.zhengdian.data.cutout.NormalizedCropBounds
import kotlin.math.max
import kotlin.math.min

internal object QuickMotionMath {

    fun fittedRect(
        imageWidth: Float,
        imageHeight: Float,
        bounds: FloatRect,
    ): FloatRect {
        // Degenerate sizes return the bounds unchanged, which avoids dividing by zero.
        if (imageWidth <= 0f || imageHeight <= 0f || bounds.width <= 0f || bounds.height <= 0f) return bounds
        val widthRatio = bounds.width / imageWidth
        val heightRatio = bounds.height / imageHeight
        // The smaller ratio keeps the whole image inside, centered. For example, a 200x100 image
        // in 100x100 bounds gives a scale of 0.5, a 100x50 result and top = midY - 25.
        val scale = min(widthRatio, heightRatio)
        val fittedWidth = imageWidth * scale
        val fittedHeight = imageHeight * scale
        val left = bounds.midX - fittedWidth * 0.5f
        val top = bounds.midY - fittedHeight * 0.5f
        return FloatRect(left, top, fittedWidth, fittedHeight)
    }

    fun resolvedSubjectStartRect(
        normalizedBounds: NormalizedCropBounds?,
        origRect: FloatRect?,
        fallbackRect: FloatRect,
    ): FloatRect {
        if (normalizedBounds == null || origRect == null) return fallbackRect
        // A crop under 1% of either axis is treated as unusable and falls back.
        if (normalizedBounds.width <= 0.01f || normalizedBounds.height <= 0.01f) return fallbackRect
        // For example, normalized left 0.25 and width 0.5 in an origRect with left 10 and width
        // 200 give left 60 and width 100.
        return FloatRect(
            left = origRect.left + normalizedBounds.left * origRect.width,
            top = origRect.top + normalizedBounds.top * origRect.height,
            width = normalizedBounds.width * origRect.width,
            height = normalizedBounds.height * origRect.height,
        )
    }

    fun computeQuickVisualStageMetrics(
        totalWidthPx: Float,
        stageHeightPx: Float,
        spacingPx: Float,
        maxCenteredLeftWidthPx: Float,
        origPaddingPx: Float,
        defaultCoverWidthPx: Float,
        coverAspectRatio: Float?,
        coverTuckOffsetCapPx: Float,
    ): QuickVisualStageMetrics {
        // Spacing is removed once, between the panels. The right panel takes 42% of the rest and
        // the split left panel takes 58%.
        val contentWidth = max(0f, totalWidthPx - spacingPx)
        val rightWidth = contentWidth * 0.42f
        val centeredLeftWidth = min(maxCenteredLeftWidthPx, totalWidthPx)
        val centeredLeftX = max(0f, (totalWidthPx - centeredLeftWidth) * 0.5f)
        val splitLeftWidth = contentWidth - rightWidth
        val splitLeftX = 0f
        val rightXSplit = splitLeftWidth + spacingPx
        // Padding is removed on both sides and clamped to 1 so the fitted width stays positive.
        val stageContentWidth = max(1f, splitLeftWidth - 2f * origPaddingPx)
        val stageContentHeight = max(1f, stageHeightPx - 2f * origPaddingPx)
        // This matches quickCoverFittedWidthPx, measured against the split left width.
        val coverFittedWidth =
            if (coverAspectRatio != null && coverAspectRatio > 0f) {
                min(stageContentWidth, stageContentHeight * coverAspectRatio)
            } else {
                min(stageContentWidth, defaultCoverWidthPx)
            }
        // The tuck is 14% of the cover width but never above the cap. For example, a 300 px cover
        // gives 42 px.
        val coverTuckOffset = min(coverFittedWidth * 0.14f, coverTuckOffsetCapPx)
        // Right panel starts centered behind the left one, shifted slightly so it peeks out from under the cover.
        val tuckedRightX = centeredLeftX + centeredLeftWidth * 0.5f + coverTuckOffset - rightWidth * 0.5f
        return QuickVisualStageMetrics(
            totalWidthPx = totalWidthPx,
            stageHeightPx = stageHeightPx,
            spacingPx = spacingPx,
            rightWidthPx = rightWidth,
            leftWidthCenteredPx = centeredLeftWidth,
            leftXCenteredPx = centeredLeftX,
            leftWidthSplitPx = splitLeftWidth,
            leftXSplitPx = splitLeftX,
            rightXSplitPx = rightXSplit,
            tuckedRightXPx = tuckedRightX,
        )
    }

    fun computeCupStickerDrawClipLeftLocalPx(
        progress: Float,
        metrics: QuickVisualStageMetrics,
        minClipLeftPx: Float,
    ): Float {
        val currentLeftWidth = metrics.currentLeftWidth(progress)
        val currentLeftX = metrics.currentLeftX(progress)
        val currentRightX = metrics.currentRightX(progress)
        // The clip is in the right panel's local coordinates: the distance from its x to the left
        // panel's midline, never below minClipLeftPx.
        val revealThresholdX = currentLeftX + currentLeftWidth * 0.5f
        return max(minClipLeftPx, revealThresholdX - currentRightX)
    }

    fun computeCupStickerDrawReveal(
        progress: Float,
        animationsEnabled: Boolean,
    ): Pair<Float, Float> {
        if (!animationsEnabled) return 1f to 1f
        // Raw reaches 1 at progress 0.16. For example, progress 0.08 gives eased 0.5 and scale
        // 0.95.
        val raw = (progress / 0.16f).coerceIn(0f, 1f)
        // Smoothstep over the first 16% of progress.
        val eased = raw * raw * (3f - 2f * raw)
        val scale = 0.9f + 0.1f * eased
        return scale to eased
    }

    fun quickCoverFittedWidthPx(
        stageWidthPx: Float,
        stageHeightPx: Float,
        origPaddingPx: Float,
        defaultCoverWidthPx: Float,
        coverAspectRatio: Float?,
    ): Float {
        // Without an aspect ratio, the default width is used, still capped by the content width.
        val stageContentWidth = max(1f, stageWidthPx - 2f * origPaddingPx)
        val stageContentHeight = max(1f, stageHeightPx - 2f * origPaddingPx)
        return if (coverAspectRatio != null && coverAspectRatio > 0f) {
            min(stageContentWidth, stageContentHeight * coverAspectRatio)
        } else {
            min(stageContentWidth, defaultCoverWidthPx)
        }
    }
}
