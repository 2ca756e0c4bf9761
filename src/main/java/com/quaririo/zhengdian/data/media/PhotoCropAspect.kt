/*
 * Crop aspect choices mapped to width/height ratios; null means unconstrained.
 */
package com.quaririo.zhengdian.data.media

enum class PhotoCropAspect {
    FREE,
    ORIGINAL,
    SQUARE,
    FOUR_THREE,
    ;

    fun targetRatio(imageAspect: Float): Float? {
        return when (this) {
            FREE -> null
            // Non-finite or non-positive image aspects yield null.
            ORIGINAL -> imageAspect.takeIf { it.isFinite() && it > 0f }
            SQUARE -> 1f
            FOUR_THREE -> 4f / 3f
        }
    }
}
