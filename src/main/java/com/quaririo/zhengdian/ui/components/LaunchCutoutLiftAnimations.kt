/*
 * Starts five concurrent tweens in the receiver scope, all lasting dur with the same ease-in-out
 * easing. The original layer's opacity and scale rise to 1, while the sticker outline, cutout and
 * glow opacities fall to 0. Only the glow animation's Job is returned.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 原位层淡入、缩放复原；轮廓描边、切出主体、受光辉光淡出。
 */
internal fun CoroutineScope.launchCutoutLiftAnimations(
    origOpacity: Animatable<Float, AnimationVector1D>,
    dur: Int,
    origScale: Animatable<Float, AnimationVector1D>,
    stickerOutlineOpacity: Animatable<Float, AnimationVector1D>,
    cutoutOpacity: Animatable<Float, AnimationVector1D>,
    glowOpacity: Animatable<Float, AnimationVector1D>,
): Job {
    // Each launch returns at once, so all five animations run in parallel rather than one after
    // another.
    launch { origOpacity.animateTo(1f, tween(dur, easing = QuickMotionTiming.easeInOutEasing)) }
    launch { origScale.animateTo(1f, tween(dur, easing = QuickMotionTiming.easeInOutEasing)) }
    launch { stickerOutlineOpacity.animateTo(0f, tween(dur, easing = QuickMotionTiming.easeInOutEasing)) }
    launch { cutoutOpacity.animateTo(0f, tween(dur, easing = QuickMotionTiming.easeInOutEasing)) }
    // Joining or cancelling this Job affects only the glow fade, not the other four animations.
    return launch { glowOpacity.animateTo(0f, tween(dur, easing = QuickMotionTiming.easeInOutEasing)) }
}
