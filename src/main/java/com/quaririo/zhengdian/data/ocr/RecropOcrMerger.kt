/*
 * Turns a recognition result into a RecropOcrDiffPlan against the current form. plan applies the
 * same rule to each of the six fields and uses the edit flags to decide whether a recognized value
 * replaces the field or is only offered.
 */
package com.quaririo.zhengdian.data.ocr

import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode

object RecropOcrMerger {
    /**
     * Trims the value and maps a blank result to null, so "  " from recognition counts as nothing
     * recognized and never clears a field.
     */
    private fun clean(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    // Empty or unedited fields take the recognized value directly; user-edited fields only get a suggestion when it differs.
    fun plan(
        current: RecropOcrFieldState,
        flags: RecropOcrEditFlags,
        candidate: CupStickerRecognitionResult,
    ): RecropOcrDiffPlan {
        val code = clean(candidate.code)
        var directCode: String? = null
        var suggestedCode: String? = null
        // A missing code leaves both results null, so the field stays as it is.
        if (code != null) {
            val c = current.code.trim()
            // Cases run in order, so an edited field whose code matches the candidate ignoring
            // case (e.g. "ab12" vs "AB12") falls through all of them and gets neither result.
            when {
                c.isEmpty() -> directCode = code
                !flags.editedCode -> directCode = code
                !c.equals(code, ignoreCase = true) -> suggestedCode = code
            }
        }

        val candidateBrand = candidate.brand
        var directBrand: PickupBrand? = null
        var suggestedBrand: PickupBrand? = null
        if (candidateBrand != null) {
            when {
                // Brand and mode have no blank state, so null plays the role of an empty text
                // field, and plain equality decides whether to suggest.
                current.brand == null -> directBrand = candidateBrand
                !flags.editedBrand -> directBrand = candidateBrand
                current.brand != candidateBrand -> suggestedBrand = candidateBrand
            }
        }

        val candidateMode = candidate.mode
        var directMode: PickupMode? = null
        var suggestedMode: PickupMode? = null
        if (candidateMode != null) {
            when {
                current.mode == null -> directMode = candidateMode
                !flags.editedMode -> directMode = candidateMode
                current.mode != candidateMode -> suggestedMode = candidateMode
            }
        }

        val spec = clean(candidate.spec)
        var directSpec: String? = null
        var suggestedSpec: String? = null
        if (spec != null) {
            // Unlike code, spec, drink and store compare case-sensitively after trimming, so
            // "Large" against "large" on an edited field becomes a suggestion.
            val s = current.spec.trim()
            when {
                s.isEmpty() -> directSpec = spec
                !flags.editedSpec -> directSpec = spec
                s != spec -> suggestedSpec = spec
            }
        }

        val drink = clean(candidate.drinkName)
        var directDrinkName: String? = null
        var suggestedDrinkName: String? = null
        if (drink != null) {
            val d = current.drinkName.trim()
            when {
                d.isEmpty() -> directDrinkName = drink
                !flags.editedDrinkName -> directDrinkName = drink
                d != drink -> suggestedDrinkName = drink
            }
        }

        val store = clean(candidate.storeName)
        var directStoreName: String? = null
        var suggestedStoreName: String? = null
        if (store != null) {
            val st = current.storeName.trim()
            when {
                st.isEmpty() -> directStoreName = store
                !flags.editedStore -> directStoreName = store
                st != store -> suggestedStoreName = store
            }
        }

        // Each field sets at most one value of its direct and suggested pair, because the cases in
        // each when are exclusive.
        return RecropOcrDiffPlan(
            directCode = directCode,
            directBrand = directBrand,
            directMode = directMode,
            directSpec = directSpec,
            directDrinkName = directDrinkName,
            directStoreName = directStoreName,
            suggestedCode = suggestedCode,
            suggestedBrand = suggestedBrand,
            suggestedMode = suggestedMode,
            suggestedSpec = suggestedSpec,
            suggestedDrinkName = suggestedDrinkName,
            suggestedStoreName = suggestedStoreName,
        )
    }
}
