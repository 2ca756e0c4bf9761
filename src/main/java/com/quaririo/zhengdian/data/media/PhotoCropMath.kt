/*
 * Computes crop-box geometry in normalized 0..1 image coordinates and converts the result to whole
 * pixels, with no shared state between calls. Each public entry first passes the box through
 * sanitize, so later math can rely on 0 <= left <= right <= 1 and 0 <= top <= bottom <= 1. Editing
 * calls (rotate, move, fitAspect, resizeByHandle) each return a fresh box that can feed the next
 * call. Ratio-locked paths turn the requested ratio into normalized units by dividing it by
 * imageAspect. hasChanges and toPixelCropRect read the finished box and quarter-turn count.
 */
package com.quaririo.zhengdian.data.media

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 裁剪几何与旋转，不含任何 Android Bitmap 或 Compose 依赖。 */
object PhotoCropMath {

    /**
     * Tolerance under which an edge still counts as lying on the image border; a left edge of
     * 0.0005 is treated as unchanged.
     */
    private const val CHANGE_EPSILON = 0.001f
    /**
     * Default minimum side in normalized units; resizeByHandle coerces any given value into
     * 0.01..1.
     */
    const val DEFAULT_MIN_SIZE = 0.15f

    /**
     * floorMod keeps the result in 0..3 even for negative input, so -1 becomes 3 and 5 becomes 1.
     */
    fun normalizeQuarterTurns(quarterTurns: Int): Int = Math.floorMod(quarterTurns, 4)

    /** 顺时针旋转 90° 后对应的裁剪框。 */
    fun rotateClockwise(rect: NormalizedCropRect): NormalizedCropRect {
        // The new left is 1 minus the old bottom and the new top is the old left; for example
        // (0.1, 0.2, 0.5, 0.6) becomes (0.4, 0.1, 0.8, 0.5).
        val r = sanitize(rect)
        return NormalizedCropRect(
            left = (1f - r.bottom).coerceIn(0f, 1f),
            top = r.left.coerceIn(0f, 1f),
            right = (1f - r.top).coerceIn(0f, 1f),
            bottom = r.right.coerceIn(0f, 1f),
        )
    }

    /** 逆时针旋转 90° 后对应的裁剪框。 */
    fun rotateCounterClockwise(rect: NormalizedCropRect): NormalizedCropRect {
        // Inverse of rotateClockwise: (0.4, 0.1, 0.8, 0.5) maps back to (0.1, 0.2, 0.5, 0.6).
        val r = sanitize(rect)
        return NormalizedCropRect(
            left = r.top.coerceIn(0f, 1f),
            top = (1f - r.right).coerceIn(0f, 1f),
            right = r.bottom.coerceIn(0f, 1f),
            bottom = (1f - r.left).coerceIn(0f, 1f),
        )
    }

    /**
     * Shrinks the box to the target ratio around its old center, keeping whichever side limits the
     * fit and cutting the other. It returns the sanitized box unchanged when the ratio or aspect
     * is null, non-finite or not positive, or when the box has zero width or height.
     */
    fun fitAspect(
        rect: NormalizedCropRect,
        targetRatio: Float?,
        imageAspect: Float,
    ): NormalizedCropRect {
        val r = sanitize(rect)
        if (targetRatio == null || !targetRatio.isFinite() || targetRatio <= 0f ||
            !imageAspect.isFinite() || imageAspect <= 0f
        ) return r
        val w = r.width
        val h = r.height
        if (w <= 0f || h <= 0f) return r
        // For example, target 1 on an image of aspect 2 gives normRatio 0.5. A box 0.8 wide and
        // 0.6 high is too wide (1.33 > 0.5), so it becomes 0.3 wide and 0.6 high.
        val normRatio = targetRatio / imageAspect
        val (newW, newH) =
            if (w / h > normRatio) {
                h.coerceAtMost(1f).let { hh -> (normRatio * hh).coerceAtMost(1f) to hh }
            } else {
                w.coerceAtMost(1f).let { ww -> ww to (ww / normRatio).coerceAtMost(1f) }
            }
        val centerX = r.centerX
        val centerY = r.centerY
        // Re-centering can push the box past a border, so it is clamped into [0, 1 - size];
        // coerceAtLeast(0) keeps that range from inverting.
        val left = (centerX - newW * 0.5f).coerceIn(0f, (1f - newW).coerceAtLeast(0f))
        val top = (centerY - newH * 0.5f).coerceIn(0f, (1f - newH).coerceAtLeast(0f))
        return NormalizedCropRect(
            left = left,
            top = top,
            right = (left + newW).coerceAtMost(1f),
            bottom = (top + newH).coerceAtMost(1f),
        )
    }

    /**
     * An unusable ratio or aspect falls back to free resizing instead of failing.
     */
    fun resizeByHandle(
        rect: NormalizedCropRect,
        handle: PhotoCropHandle,
        dxNorm: Float,
        dyNorm: Float,
        lockedRatio: Float?,
        imageAspect: Float,
        minSize: Float = DEFAULT_MIN_SIZE,
    ): NormalizedCropRect {
        val r = sanitize(rect)
        val safeMin = minSize.coerceIn(0.01f, 1f)
        return if (lockedRatio == null || !lockedRatio.isFinite() || lockedRatio <= 0f ||
            !imageAspect.isFinite() || imageAspect <= 0f
        ) {
            resizeFree(r, handle, dxNorm, dyNorm, safeMin)
        } else {
            // Expresses the locked ratio as normalized width over normalized height, which is the
            // unit the resize helpers compare against.
            val normRatio = lockedRatio / imageAspect
            resizeLocked(r, handle, dxNorm, dyNorm, normRatio, imageAspect, safeMin)
        }
    }

    /**
     * Shifts the box without changing its size; at a border it stops rather than shrinking. A box
     * 0.4 wide at left 0.5 dragged by 0.3 ends with left 0.6.
     */
    fun moveRect(
        rect: NormalizedCropRect,
        dxNorm: Float,
        dyNorm: Float,
    ): NormalizedCropRect {
        val r = sanitize(rect)
        val width = r.width.coerceIn(0f, 1f)
        val height = r.height.coerceIn(0f, 1f)
        val left = (r.left + dxNorm).coerceIn(0f, (1f - width).coerceAtLeast(0f))
        val top = (r.top + dyNorm).coerceIn(0f, (1f - height).coerceAtLeast(0f))
        return NormalizedCropRect(
            left = left,
            top = top,
            right = (left + width).coerceAtMost(1f),
            bottom = (top + height).coerceAtMost(1f),
        )
    }

    fun hasChanges(quarterTurns: Int, rect: NormalizedCropRect): Boolean {
        // Any rotation other than a whole turn counts as a change, even when the box still covers
        // the full image.
        if (normalizeQuarterTurns(quarterTurns) != 0) return true
        val r = sanitize(rect)
        return abs(r.left) > CHANGE_EPSILON ||
            abs(r.top) > CHANGE_EPSILON ||
            abs(1f - r.right) > CHANGE_EPSILON ||
            abs(1f - r.bottom) > CHANGE_EPSILON
    }

    /**
     * Image sizes below 1 are treated as 1. The coerceIn bounds keep x within 0..width-1 and right
     * at least x+1, so the result is never empty. At 100 px with left 0.995, x rounds to 100, is
     * clamped to 99, and the width becomes 1.
     */
    fun toPixelCropRect(
        rect: NormalizedCropRect,
        imageWidth: Int,
        imageHeight: Int,
    ): PixelCropRect {
        val safeWidth = imageWidth.coerceAtLeast(1)
        val safeHeight = imageHeight.coerceAtLeast(1)
        val r = sanitize(rect)
        val x = (r.left * safeWidth).roundToInt().coerceIn(0, safeWidth - 1)
        val y = (r.top * safeHeight).roundToInt().coerceIn(0, safeHeight - 1)
        val right = (r.right * safeWidth).roundToInt().coerceIn(x + 1, safeWidth)
        val bottom = (r.bottom * safeHeight).roundToInt().coerceIn(y + 1, safeHeight)
        return PixelCropRect(
            x = x,
            y = y,
            width = right - x,
            height = bottom - y,
        )
    }

    /**
     * Clamps left and top first, then right and bottom to no less than them, so a flipped box
     * collapses to zero size instead of swapping. For example, left 0.7 with right 0.3 gives right
     * 0.7.
     */
    private fun sanitize(rect: NormalizedCropRect): NormalizedCropRect {
        val left = rect.left.coerceIn(0f, 1f)
        val top = rect.top.coerceIn(0f, 1f)
        val right = rect.right.coerceIn(left, 1f)
        val bottom = rect.bottom.coerceIn(top, 1f)
        return NormalizedCropRect(left, top, right, bottom)
    }

    /**
     * Moves only the edges that belong to the handle. Each moved edge stops minSize short of the
     * opposite edge, unless the image border leaves less room. A LEFT drag with right at 0.3 and
     * minSize 0.15 caps left at 0.15.
     */
    private fun resizeFree(
        rect: NormalizedCropRect,
        handle: PhotoCropHandle,
        dxNorm: Float,
        dyNorm: Float,
        minSize: Float,
    ): NormalizedCropRect {
        var left = rect.left
        var top = rect.top
        var right = rect.right
        var bottom = rect.bottom

        when (handle) {
            PhotoCropHandle.LEFT -> left = (rect.left + dxNorm).coerceIn(0f, (rect.right - minSize).coerceAtLeast(0f))
            PhotoCropHandle.RIGHT -> right = (rect.right + dxNorm).coerceIn((rect.left + minSize).coerceAtMost(1f), 1f)
            PhotoCropHandle.TOP -> top = (rect.top + dyNorm).coerceIn(0f, (rect.bottom - minSize).coerceAtLeast(0f))
            PhotoCropHandle.BOTTOM -> bottom = (rect.bottom + dyNorm).coerceIn((rect.top + minSize).coerceAtMost(1f), 1f)
            PhotoCropHandle.TOP_LEFT -> {
                left = (rect.left + dxNorm).coerceIn(0f, (rect.right - minSize).coerceAtLeast(0f))
                top = (rect.top + dyNorm).coerceIn(0f, (rect.bottom - minSize).coerceAtLeast(0f))
            }
            PhotoCropHandle.TOP_RIGHT -> {
                right = (rect.right + dxNorm).coerceIn((rect.left + minSize).coerceAtMost(1f), 1f)
                top = (rect.top + dyNorm).coerceIn(0f, (rect.bottom - minSize).coerceAtLeast(0f))
            }
            PhotoCropHandle.BOTTOM_LEFT -> {
                left = (rect.left + dxNorm).coerceIn(0f, (rect.right - minSize).coerceAtLeast(0f))
                bottom = (rect.bottom + dyNorm).coerceIn((rect.top + minSize).coerceAtMost(1f), 1f)
            }
            PhotoCropHandle.BOTTOM_RIGHT -> {
                right = (rect.right + dxNorm).coerceIn((rect.left + minSize).coerceAtMost(1f), 1f)
                bottom = (rect.bottom + dyNorm).coerceIn((rect.top + minSize).coerceAtMost(1f), 1f)
            }
        }

        return NormalizedCropRect(left, top, right, bottom)
    }

    /**
     * Each branch turns the drag into a requested height, lets clampDimensions fit it, and anchors
     * the opposite edge (for side handles) or the opposite corner (for corner handles). Side
     * handles also keep the box centered on its old center along the other axis.
     */
    private fun resizeLocked(
        rect: NormalizedCropRect,
        handle: PhotoCropHandle,
        dxNorm: Float,
        dyNorm: Float,
        normRatio: Float,
        imageAspect: Float,
        minSize: Float,
    ): NormalizedCropRect {
        // Picks the minimum height so that width = normRatio * height also stays at least minSize.
        // With normRatio 0.5 and minSize 0.15, this gives height 0.3 and width 0.15.
        val effectiveMin = max(minSize, minSize / normRatio)
        // Scaling by imageAspect lets the x and y drags be compared in like units when choosing
        // which axis leads.
        val pixelDx = dxNorm * imageAspect
        val pixelDy = dyNorm
        // 角点拖动时，横向位移占优则由宽度推算高度，否则直接取高度
        val cornerCompensation = abs(pixelDx) >= abs(pixelDy)

        return when (handle) {
            PhotoCropHandle.LEFT -> {
                val right = rect.right
                val centerY = rect.centerY
                // A positive dx moves the left edge inward and shrinks the width; the height then
                // follows from the ratio.
                val requestedWidth = rect.width - dxNorm
                val requestedHeight = requestedWidth / normRatio
                // The width cannot exceed right, because the left edge would otherwise cross 0.
                val (width, height) = clampDimensions(normRatio, effectiveMin, requestedHeight, right, 1f)
                val left = (right - width).coerceIn(0f, right)
                val top = (centerY - height * 0.5f).coerceIn(0f, (1f - height).coerceAtLeast(0f))
                NormalizedCropRect(left, top, right, (top + height).coerceAtMost(1f))
            }
            PhotoCropHandle.RIGHT -> {
                val left = rect.left
                val centerY = rect.centerY
                val requestedWidth = rect.width + dxNorm
                val requestedHeight = requestedWidth / normRatio
                val (width, height) = clampDimensions(normRatio, effectiveMin, requestedHeight, 1f - left, 1f)
                val top = (centerY - height * 0.5f).coerceIn(0f, (1f - height).coerceAtLeast(0f))
                NormalizedCropRect(left, top, (left + width).coerceIn(left, 1f), (top + height).coerceAtMost(1f))
            }
            PhotoCropHandle.TOP -> {
                val bottom = rect.bottom
                val centerX = rect.centerX
                // For vertical handles, height drives the resize and width follows, centered on
                // the old centerX.
                val requestedHeight = rect.height - dyNorm
                val (width, height) = clampDimensions(normRatio, effectiveMin, requestedHeight, 1f, bottom)
                val top = (bottom - height).coerceIn(0f, bottom)
                val left = (centerX - width * 0.5f).coerceIn(0f, (1f - width).coerceAtLeast(0f))
                NormalizedCropRect(left, top, (left + width).coerceAtMost(1f), bottom)
            }
            PhotoCropHandle.BOTTOM -> {
                val top = rect.top
                val centerX = rect.centerX
                val requestedHeight = rect.height + dyNorm
                val (width, height) = clampDimensions(normRatio, effectiveMin, requestedHeight, 1f, 1f - top)
                val left = (centerX - width * 0.5f).coerceIn(0f, (1f - width).coerceAtLeast(0f))
                NormalizedCropRect(left, top, (left + width).coerceAtMost(1f), (top + height).coerceIn(top, 1f))
            }
            PhotoCropHandle.TOP_LEFT -> {
                val right = rect.right
                val bottom = rect.bottom
                val requestedWidth = rect.width - dxNorm
                // When the horizontal drag dominates, height is derived from the new width;
                // otherwise the vertical drag sets the height directly. Either way the
                // bottom-right corner stays fixed.
                val requestedHeight = if (cornerCompensation) requestedWidth / normRatio else rect.height - dyNorm
                val (width, height) = clampDimensions(normRatio, effectiveMin, requestedHeight, right, bottom)
                val left = (right - width).coerceIn(0f, right)
                val top = (bottom - height).coerceIn(0f, bottom)
                NormalizedCropRect(left, top, right, bottom)
            }
            PhotoCropHandle.TOP_RIGHT -> {
                val left = rect.left
                val bottom = rect.bottom
                val requestedWidth = rect.width + dxNorm
                // Same choice as TOP_LEFT, but width grows with dx because the left edge is the
                // anchor.
                val requestedHeight = if (cornerCompensation) requestedWidth / normRatio else rect.height - dyNorm
                val (width, height) = clampDimensions(normRatio, effectiveMin, requestedHeight, 1f - left, bottom)
                val top = (bottom - height).coerceIn(0f, bottom)
                NormalizedCropRect(left, top, (left + width).coerceIn(left, 1f), bottom)
            }
            PhotoCropHandle.BOTTOM_LEFT -> {
                val right = rect.right
                val top = rect.top
                val requestedWidth = rect.width - dxNorm
                // Same choice as TOP_LEFT, but height grows with dy because the top edge is the
                // anchor.
                val requestedHeight = if (cornerCompensation) requestedWidth / normRatio else rect.height + dyNorm
                val (width, height) = clampDimensions(normRatio, effectiveMin, requestedHeight, right, 1f - top)
                val left = (right - width).coerceIn(0f, right)
                NormalizedCropRect(left, top, right, (top + height).coerceIn(top, 1f))
            }
            PhotoCropHandle.BOTTOM_RIGHT -> {
                val left = rect.left
                val top = rect.top
                val requestedWidth = rect.width + dxNorm
                val requestedHeight = if (cornerCompensation) requestedWidth / normRatio else rect.height + dyNorm
                val (width, height) = clampDimensions(normRatio, effectiveMin, requestedHeight, 1f - left, 1f - top)
                NormalizedCropRect(left, top, (left + width).coerceIn(left, 1f), (top + height).coerceIn(top, 1f))
            }
        }
    }

    /**
     * Caps the height so that ratio * height fits maxWidth, clamps the requested height into
     * [min(minSize, cap), cap], and then derives the width. With ratio 2, maxWidth 0.6 and
     * maxHeight 1, the cap is 0.3, so a request of 0.5 yields height 0.3 and width 0.6.
     */
    private fun clampDimensions(
        ratio: Float,
        minSize: Float,
        requestedHeight: Float,
        maxWidth: Float,
        maxHeight: Float,
    ): Pair<Float, Float> {
        val safeMaxWidth = maxWidth.coerceIn(0f, 1f)
        val safeMaxHeight = min(maxHeight.coerceIn(0f, 1f), safeMaxWidth / ratio).coerceAtLeast(0f)
        // Using min(minSize, cap) as the lower bound keeps the range valid when there is less room
        // than minSize; the box then shrinks below minSize.
        val height = requestedHeight.coerceIn(min(minSize, safeMaxHeight), safeMaxHeight)
        val width = (ratio * height).coerceAtMost(safeMaxWidth)
        return width to height
    }
}
