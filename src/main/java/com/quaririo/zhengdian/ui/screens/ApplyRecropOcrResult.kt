/*
 * Merges a cup-sticker recognition result into the pickup and title fields. It builds a plan from
 * the current values and the edit flags, writes the plan's direct values, and keeps whatever
 * remains as one pending suggestion. The Boolean fromRerecognize only tags that suggestion for the
 * caller.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.data.ocr.CupStickerRecognitionResult
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.data.ocr.RecropOcrEditFlags
import com.quaririo.zhengdian.data.ocr.RecropOcrFieldState
import com.quaririo.zhengdian.data.ocr.RecropOcrMerger
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode

/**
 * Fills the form from a recognised sticker: fields the user hasn't edited take the recognised
 * values; an edited field that differs keeps its value and the difference waits as a suggestion
 * ([recropOcrSuggestion]) for the user to apply.
 */
internal fun applyRecropOcrResult(
    pickupCode: MutableState<String>,
    pickupBrand: MutableState<PickupBrand?>,
    pickupMode: MutableState<PickupMode?>,
    pickupSpec: MutableState<String>,
    title: MutableState<String>,
    store: MutableState<String>,
    userEditedPickupCode: MutableState<Boolean>,
    userEditedPickupBrand: MutableState<Boolean>,
    userEditedPickupMode: MutableState<Boolean>,
    userEditedPickupSpec: MutableState<Boolean>,
    userEditedTitle: MutableState<Boolean>,
    userEditedStore: MutableState<Boolean>,
    stickerScanNotice: MutableState<String?>,
    recropSuggestionFromRerecognize: MutableState<Boolean>,
    recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    result: CupStickerRecognitionResult,
    fromRerecognize: Boolean = false,
) {
    // RecropOcrMerger alone decides per field, from the current value, its edit flag and the
    // result, what is written directly and what is suggested.
    val plan = RecropOcrMerger.plan(
        RecropOcrFieldState(pickupCode.value, pickupBrand.value, pickupMode.value, pickupSpec.value, title.value, store.value),
        RecropOcrEditFlags(
            userEditedPickupCode.value, userEditedPickupBrand.value, userEditedPickupMode.value,
            userEditedPickupSpec.value, userEditedTitle.value, userEditedStore.value,
        ),
        result,
    )
    // Each direct value is written only when present. A null leaves the form's value as it was,
    // even an empty one.
    plan.directCode?.let { pickupCode.value = it }
    plan.directBrand?.let { pickupBrand.value = it }
    plan.directMode?.let { pickupMode.value = it }
    plan.directSpec?.let { pickupSpec.value = it }
    plan.directDrinkName?.let { title.value = it }
    plan.directStoreName?.let { store.value = it }
    // Any earlier scan notice is cleared, because a result was applied.
    stickerScanNotice.value = null
    // A previous suggestion is always replaced: by this plan when it has suggestions, otherwise by
    // null.
    recropOcrSuggestion.value = plan.takeIf { it.hasSuggestions }
    // True only when both hold. A rerecognize call with no suggestions, or a first scan, resets it
    // to false.
    recropSuggestionFromRerecognize.value = fromRerecognize && plan.hasSuggestions
}
