/*
 * Carries the result of weighing a new recognition result against the form: for each field, a
 * value to apply directly or one to offer the user instead. RecropOcrMerger.plan never sets both
 * for the same field.
 */
package com.quaririo.zhengdian.data.ocr

import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode

data class RecropOcrDiffPlan(
    val directCode: String? = null,
    val directBrand: PickupBrand? = null,
    val directMode: PickupMode? = null,
    val directSpec: String? = null,
    val directDrinkName: String? = null,
    val directStoreName: String? = null,
    val suggestedCode: String? = null,
    val suggestedBrand: PickupBrand? = null,
    val suggestedMode: PickupMode? = null,
    val suggestedSpec: String? = null,
    val suggestedDrinkName: String? = null,
    val suggestedStoreName: String? = null,
) {
    /**
     * True when any value is offered; direct values don't count.
     */
    val hasSuggestions: Boolean
        get() =
            suggestedCode != null ||
                suggestedBrand != null ||
                suggestedMode != null ||
                suggestedSpec != null ||
                suggestedDrinkName != null ||
                suggestedStoreName != null

    /**
     * Returns null when nothing is offered, so callers can skip showing a label.
     */
    fun summaryLabel(
        brandLabel: (PickupBrand) -> String,
        modeLabel: (PickupMode) -> String,
    ): String? {
        // Order sets priority: if code, brand and drink are all offered, only code and the brand
        // label appear, e.g. "A12 · <brand label>".
        val parts =
            buildList {
                suggestedCode?.let { add(it) }
                suggestedBrand?.let { add(brandLabel(it)) }
                suggestedDrinkName?.let { add(it) }
                suggestedMode?.let { add(modeLabel(it)) }
                suggestedSpec?.let { add(it) }
                suggestedStoreName?.let { add(it) }
            }.take(2)
        if (parts.isEmpty()) {
            return null
        }
        return parts.joinToString(" · ")
    }
}
