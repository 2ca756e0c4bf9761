/*
 * Splits the cutout lift into sibling coroutines on the receiver scope, so they run concurrently
 * and the function returns without waiting for any of them.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Starts the four parallel cutout-lift animations and returns the job of the last one.
internal suspend fun CoroutineScope.cutoutLiftLaunches(
    origOpacity: Animatable<Float, AnimationVector1D>,
    dur: Int,
    origScale: Animatable<Float, AnimationVector1D>,
    animationsEnabled: Boolean,
    stickerOutlineOpacity: Animatable<Float, AnimationVector1D>,
    cutoutOpacity: Animatable<Float, AnimationVector1D>,
): Job {
    launch { fadeOutOrigOpacity(origOpacity, dur) }
    launch { shrinkOrigScale(origScale, animationsEnabled, dur) }
    launch { fadeInStickerOutline(stickerOutlineOpacity, dur) }
    // Only this last job is returned, so joining or cancelling it leaves the other three running,
    // unless the shared scope is cancelled.
    return launch { fadeOutCutoutSticker(cutoutOpacity, dur) }
}
