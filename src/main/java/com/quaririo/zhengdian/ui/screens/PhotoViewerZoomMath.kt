/*
 * Pure math for the photo viewer's zoom and pan, with scale kept between 1 and 4 and offsets
 * measured from the container center. The pan limit on each axis is half the extra size the scale
 * adds, and every offset result goes through clampOffset, so an offset at scale 1 is always zero.
 * The pinch and double-tap helpers compute offsets anchored at a finger or tap point. The edge
 * helpers decide when a horizontal drag should go to the pager instead of panning the image.
 */
package com.quaririo.zhengdian.ui.screens

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** 看图缩放与平移的纯数学逻辑。 */
internal object PhotoViewerZoomMath {
    const val MIN_SCALE = 1f
    const val MAX_SCALE = 4f
    const val DOUBLE_TAP_SCALE = 2.5f

    /** 放大超过此值时锁定 Pager，优先平移图片 */
    const val PAGER_UNLOCK_THRESHOLD = 1.02f

    /** 推过边界的判定容差（像素） */
    const val EDGE_EPSILON_PX = 2f

    fun clampScale(scale: Float): Float = scale.coerceIn(MIN_SCALE, MAX_SCALE)

    /**
     * Half of the width the scale adds beyond the container: a width of 1000 at scale 2 gives 500,
     * so offsets run from −500 to 500; a scale at or below 1, or an unmeasured width, gives 0.
     */
    fun maxPanX(scale: Float, containerWidth: Float): Float {
        if (scale <= MIN_SCALE || containerWidth <= 0f) return 0f
        return (containerWidth * (scale - 1f) / 2f).coerceAtLeast(0f)
    }

    fun maxPanY(scale: Float, containerHeight: Float): Float {
        if (scale <= MIN_SCALE || containerHeight <= 0f) return 0f
        return (containerHeight * (scale - 1f) / 2f).coerceAtLeast(0f)
    }

    fun clampOffset(
        offsetX: Float,
        offsetY: Float,
        scale: Float,
        containerWidth: Float,
        containerHeight: Float,
    ): Pair<Float, Float> {
        if (scale <= MIN_SCALE) return 0f to 0f
        val maxX = maxPanX(scale, containerWidth)
        val maxY = maxPanY(scale, containerHeight)
        return offsetX.coerceIn(-maxX, maxX) to offsetY.coerceIn(-maxY, maxY)
    }

    /**
     * 双指缩放时以手指质心为锚点缩放，并叠加平移。
     * @param newScale 已 clamp 后的目标比例
     */
    fun computePinchOffset(
        oldOffsetX: Float,
        oldOffsetY: Float,
        oldScale: Float,
        newScale: Float,
        centroidX: Float,
        centroidY: Float,
        panX: Float,
        panY: Float,
        containerWidth: Float,
        containerHeight: Float,
    ): Pair<Float, Float> {
        // At minimum scale the image is centered, so it has no offset; a non-positive old scale
        // would make the ratio meaningless.
        if (newScale <= MIN_SCALE || oldScale <= 0f) return 0f to 0f
        val ratio = newScale / oldScale
        // The focal point is taken from the center, like the offset, and scaling about it keeps it
        // under the fingers: offset 0, ratio 2 and focal 100 give −100 before pan is added.
        val focalX = centroidX - containerWidth / 2f
        val focalY = centroidY - containerHeight / 2f
        return clampOffset(
            oldOffsetX * ratio + focalX * (1f - ratio) + panX,
            oldOffsetY * ratio + focalY * (1f - ratio) + panY,
            newScale,
            containerWidth,
            containerHeight,
        )
    }

    /** 双击目标：未放大则放大到 [DOUBLE_TAP_SCALE]，已放大则复位。 */
    fun computeDoubleTapTarget(
        currentScale: Float,
        tapX: Float,
        tapY: Float,
        containerWidth: Float,
        containerHeight: Float,
    ): Triple<Float, Float, Float> {
        // The 0.01 tolerance treats a scale such as 1.005 as not zoomed, so a double tap zooms in
        // instead of resetting.
        return if (currentScale > MIN_SCALE + 0.01f) {
            Triple(MIN_SCALE, 0f, 0f)
        } else {
            // Moves the tapped point toward the center at the new scale: width 1000 and tap at 200
            // give (500−200)×2.5 = 750, which is exactly the limit at scale 2.5.
            val targetX = (containerWidth / 2f - tapX) * DOUBLE_TAP_SCALE
            val targetY = (containerHeight / 2f - tapY) * DOUBLE_TAP_SCALE
            val (cx, cy) = clampOffset(
                targetX,
                targetY,
                DOUBLE_TAP_SCALE,
                containerWidth,
                containerHeight,
            )
            Triple(DOUBLE_TAP_SCALE, cx, cy)
        }
    }

    /** 图片已贴到左右边缘（或没有水平余量）时为 true。 */
    fun isAtEdge(offsetX: Float, containerWidth: Float, scale: Float): Boolean {
        val maxX = maxPanX(scale, containerWidth)
        return maxX <= 0f || abs(offsetX) >= maxX - EDGE_EPSILON_PX
    }

    /** 放大态下向左右拖动是否应交给 Pager 翻页。 */
    fun shouldEnablePagerScroll(
        currentScale: Float,
        edgeUnlocked: Boolean,
    ): Boolean = currentScale <= PAGER_UNLOCK_THRESHOLD || edgeUnlocked

    /**
     * 判断本次水平拖动是否应解锁 Pager（推到或越过图片边界）。
     * @param currentOffsetX 当前平移位置
     * @param maxOffsetX 当前缩放下的最大水平平移
     * @param panX 本帧水平移动量
     * @param panY 本帧垂直移动量（用于区分斜向滑动）
     */
    fun isPushingPastHorizontalEdge(
        currentOffsetX: Float,
        maxOffsetX: Float,
        panX: Float,
        panY: Float,
    ): Boolean {
        // With no horizontal room nothing can pan, so any drag unlocks.
        if (maxOffsetX <= 0f) return true
        // x must beat y by a factor of 1.15 and exceed 1.5 px, so diagonal or jittery drags keep
        // panning.
        val horizontalIntent = abs(panX) > abs(panY) * 1.15f && abs(panX) > 1.5f
        if (!horizontalIntent) return false
        // Unlocks only when pushing outward: at the positive limit with a positive panX, or at the
        // negative limit with a negative panX.
        return (currentOffsetX >= maxOffsetX - EDGE_EPSILON_PX && panX > 0f) ||
            (currentOffsetX <= -maxOffsetX + EDGE_EPSILON_PX && panX < 0f)
    }
}
