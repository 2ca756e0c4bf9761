/*
 * Result of checking an alpha mask: a valid crop with its foreground ratio, or one of two
 * rejection cases.
 */
package com.quaririo.zhengdian.data.cutout

sealed interface AlphaSanityResult {
    data class Valid(
        val cropRect: AlphaCropRect,
        val foregroundRatio: Float,
    ) : AlphaSanityResult

    data object EmptyOrTooSmall : AlphaSanityResult

    data object FullFrameUnsegmented : AlphaSanityResult
}
