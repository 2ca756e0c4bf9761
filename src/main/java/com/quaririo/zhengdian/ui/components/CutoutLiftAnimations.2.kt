package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts seven independent coroutines and returns at once; nothing here waits for them to finish,
 * and cancelling this scope stops every one.
 */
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
    // Only this one touches subjectVisible, at about 440 ms.
    launch { cutoutOpacity.cutoutLiftCutoutOpacityAnimation(subjectVisible) }
}
