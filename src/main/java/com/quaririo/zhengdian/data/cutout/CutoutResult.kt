/*
 * Outcome of one cutout run: a PNG with backend label, timing and optional crop bounds, no
 * subject, a failure reason, or no model.
 */
package com.quaririo.zhengdian.data.cutout

sealed interface CutoutResult {
    data class Success(
        val pngBytes: ByteArray,
        val backendLabel: String,
        val elapsedMs: Long,
        val normalizedBounds: NormalizedCropBounds? = null,
    ) : CutoutResult

    data object NoSubject : CutoutResult
    data class Failed(val reason: String) : CutoutResult
    data object ModelUnavailable : CutoutResult
}
