/*
 * Plays a cutout "lift" effect by starting concurrent animations on Animatable values supplied by
 * the caller, each in its own coroutine on the receiving scope. Neither overload waits for its
 * animations, so they run in the caller's scope and are cancelled with it. The suspend overload
 * orders its steps with a job handle and a delay, while the plain overload passes each value to
 * its own helper.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState

internal suspend fun CoroutineScope.cutoutLiftAnimations(
    glowOpacity: Animatable<Float, AnimationVector1D>,
    sheenOpacity: Animatable<Float, AnimationVector1D>,
    sheenProgress: Animatable<Float, AnimationVector1D>,
    origOpacity: Animatable<Float, AnimationVector1D>,
    origScale: Animatable<Float, AnimationVector1D>,
    liftProgress: Animatable<Float, AnimationVector1D>,
    stickerOutlineOpacity: Animatable<Float, AnimationVector1D>,
) {
    // These five launches start together and none waits for another, so glow, sheen and the
    // original's fade and shrink overlap.
    launch { animateCutoutGlowOpacity(glowOpacity) }
    launch { animateCutoutSheenOpacity(sheenOpacity) }
    launch { animateCutoutSheenProgress(sheenProgress) }
    launch { fadeOutOrigOpacity(origOpacity) }
    launch { shrinkOrigScale(origScale) }
    // 轻微上挑：主体原位轻抬后脱离；贴纸描边滞后浮现
    val liftMain = launch {
        liftProgress.animateTo(
            0.06f,
            tween(280, easing = QuickMotionTiming.easeOutEasing),
        )
    }
    launch { liftSubject(liftMain, liftProgress) }
    launch {
        // At 210 ms the 280 ms first lift is still running, so the outline fade-in and the glow
        // and sheen fade-outs overlap it and end at 550 ms (210 + 340).
        delay(210)
        launch {
            stickerOutlineOpacity.animateTo(
                1f,
                tween(340, easing = QuickMotionTiming.easeInOutEasing),
            )
        }
        launch {
            glowOpacity.animateTo(
                0f,
                tween(340, easing = QuickMotionTiming.easeInOutEasing),
            )
        }
        launch {
            sheenOpacity.animateTo(
                0f,
                tween(340, easing = QuickMotionTiming.easeInOutEasing),
            )
        }
    }
}

internal fun CoroutineScope.cutoutLiftAnimations(
    liftProgress: Animatable<Float, AnimationVector1D>,
    origOpacity: Animatable<Float, AnimationVector1D>,
    origScale: Animatable<Float, AnimationVector1D>,
    stickerOutlineOpacity: Animatable<Float, AnimationVector1D>,
    glowOpacity: Animatable<Float, AnimationVector1D>,
    sheenOpacity: Animatable<Float, AnimationVector1D>,
    cutoutOpacity: Animatable<Float, AnimationVector1D>,
    subjectVisible: MutableState<Boolean>,
) {
    launch { liftProgress.cutoutLiftLiftProgressAnimation() }
    launch { origOpacity.cutoutLiftOrigOpacityAnimation() }
    launch { origScale.cutoutLiftOrigScaleAnimation() }
    launch { stickerOutlineOpacity.cutoutLiftStickerOutlineAnimation() }
    launch { glowOpacity.cutoutLiftGlowAnimation() }
    launch { sheenOpacity.cutoutLiftSheenAnimation() }
    // Only cutout opacity is given subjectVisible, so it is the one animation here linked to the
    // subject's visibility state.
    launch { cutoutOpacity.cutoutLiftCutoutOpacityAnimation(subjectVisible) }
}
