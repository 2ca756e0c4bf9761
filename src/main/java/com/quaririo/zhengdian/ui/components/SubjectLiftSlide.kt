package com.quaririo.zhengdian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Holds briefly, then stops the boost animation and slides the subject up.
internal suspend fun liftSubject(
    boostJob: Job,
    liftProgress: Animatable<Float, AnimationVector1D>,
) {
    // The boost keeps running through this 120 ms hold and is cancelled just before the 560 ms
    // slide starts.
    delay(120L)
    boostJob.cancel()
    liftProgress.animateTo(
        1f,
        tween(560, easing = QuickMotionTiming.subjectLiftSlideEasing),
    )
}
