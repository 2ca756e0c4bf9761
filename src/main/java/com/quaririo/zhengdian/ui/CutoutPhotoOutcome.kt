/*
 * Lists the four ways a cutout run can end; a sealed interface lets a when over them be
 * exhaustive.
 */
package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.cutout.NormalizedCropBounds

/** 抠图处理的结果。 */
internal sealed interface CutoutPhotoOutcome {
    /**
     * Bounds default to null when not supplied.
     */
    data class Success(
        val fileName: String,
        val normalizedBounds: NormalizedCropBounds? = null,
    ) : CutoutPhotoOutcome

    data object ModelUnavailable : CutoutPhotoOutcome
    data object NoSubject : CutoutPhotoOutcome
    data class Failed(val reason: String) : CutoutPhotoOutcome
}
