/*
 * Carries the fields read from one cup sticker, each null when it was not found, together with the
 * raw OCR line texts they came from.
 */
package com.quaririo.zhengdian.data.ocr

import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode

data class CupStickerRecognitionResult(
    val stickerFileName: String? = null,
    val code: String? = null,
    val brand: PickupBrand? = null,
    val mode: PickupMode? = null,
    val spec: String? = null,
    val drinkName: String? = null,
    val storeName: String? = null,
    val rawLines: List<String> = emptyList(),
) {
    /**
     * True if any field other than rawLines is set; text fields count only when non-blank, but any
     * non-null stickerFileName counts, even a blank one.
     */
    val hasAnyRecognizedField: Boolean
        get() = stickerFileName != null ||
            !code.isNullOrBlank() ||
            brand != null ||
            mode != null ||
            !spec.isNullOrBlank() ||
            !drinkName.isNullOrBlank() ||
            !storeName.isNullOrBlank()
}
