/*
 * Shared easing curves and a spring for the quick motion animations. The slide, lift-return and
 * stage-return curves use identical control points.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring

internal object QuickMotionTiming {
    val subjectLiftSlideEasing = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)
    val subjectLiftReturnEasing = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)
    val subjectSheenEasing = CubicBezierEasing(0.25f, 0.9f, 0.35f, 1.0f)
    val stageDrawEasing = CubicBezierEasing(0.2f, 0.95f, 0.32f, 1.0f)
    val stageReturnEasing = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)
    val easeOutEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)
    val easeInOutEasing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
    /**
     * A damping ratio below 1 lets the value overshoot slightly before settling.
     */
    val quickRevealSpring =
        spring<Float>(
            dampingRatio = 0.84f,
            stiffness = 360f,
        )
}
