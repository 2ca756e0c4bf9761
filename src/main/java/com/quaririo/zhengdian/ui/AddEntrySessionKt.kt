/*
 * Pure helpers that decide which recognition results fill the add form and which compact-form
 * pieces are shown. Merging copies a suggestion only into a field that is still empty and
 * unedited. The visibility predicates share a precedence: a cleared sticker hides, pickup evidence
 * shows, pending analysis hides, and otherwise drink context decides.
 */
@file:JvmName("AddEntrySessionKt")

package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.ocr.CupStickerRecognitionResult
import com.quaririo.zhengdian.data.ocr.RecropOcrEditFlags
import com.quaririo.zhengdian.data.ocr.RecropOcrFieldState
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupCode
import com.quaririo.zhengdian.domain.PickupMode

/**
 * Example: current "", empty "", not edited, suggestion "A12" gives "A12"; an edited field, a
 * current value "B" or a null suggestion keeps current.
 */
internal fun <T> automaticField(current: T, empty: T, edited: Boolean, suggestion: T?): T =
    if (!edited && current == empty && suggestion != null) suggestion else current

/**
 * Any one signal counts: a physical sticker, a sticker file, a code that PickupCode.normalize
 * accepts, or a brand.
 */
internal fun pickupEvidence(result: CupStickerRecognitionResult, fromPhysicalSticker: Boolean): Boolean =
    fromPhysicalSticker || result.stickerFileName != null || PickupCode.normalize(result.code.orEmpty()) != null || result.brand != null

/**
 * A cleared sticker returns current untouched. The code suggestion is cut to its first 20
 * characters before being offered.
 */
internal fun mergeAutomaticPickup(
    current: RecropOcrFieldState,
    edits: RecropOcrEditFlags,
    suggestion: CupStickerRecognitionResult,
    stickerCleared: Boolean,
): RecropOcrFieldState = if (stickerCleared) current else RecropOcrFieldState(
    code = automaticField(current.code, "", edits.editedCode, suggestion.code?.take(20)),
    brand = automaticField(current.brand, null, edits.editedBrand, suggestion.brand),
    mode = automaticField(current.mode, null, edits.editedMode, suggestion.mode),
    spec = automaticField(current.spec, "", edits.editedSpec, suggestion.spec),
    drinkName = automaticField(current.drinkName, "", edits.editedDrinkName, suggestion.drinkName),
    storeName = automaticField(current.storeName, "", edits.editedStore, suggestion.storeName),
)

/**
 * True only for a drink that is not archived, has an original, and has no cutout yet.
 */
internal fun shouldAutoCutoutPhoto(
    originalFileName: String,
    archived: Boolean,
    cutoutFileName: String?,
    category: FoodCategory?,
): Boolean = originalFileName.isNotBlank() && !archived && cutoutFileName.isNullOrBlank() && category == FoodCategory.DRINK

internal fun shouldShowDismissStickerButton(
    userClearedQuickSticker: Boolean,
    showRightStickerSlot: Boolean,
    pickupCode: String,
    pickupBrand: PickupBrand?,
    pickupMode: PickupMode?,
    pickupSpec: String,
): Boolean = !userClearedQuickSticker && (showRightStickerSlot || pickupCode.isNotBlank() || pickupBrand != null || pickupMode != null ||
    pickupSpec.isNotBlank())

/**
 * The cleared flag is forced to false here, so clearing the sticker does not remove evidence;
 * startWithSticker alone is enough.
 */
internal fun hasQuickPickupEvidence(
    startWithSticker: Boolean,
    showRightStickerSlot: Boolean,
    pickupCode: String,
    pickupBrand: PickupBrand?,
    pickupMode: PickupMode?,
    pickupSpec: String,
): Boolean = startWithSticker || shouldShowDismissStickerButton(false, showRightStickerSlot, pickupCode, pickupBrand, pickupMode, pickupSpec)

/**
 * Example with the default 580: revealed 1000, now 1200 gives 380; now 2000 gives 0; a now before
 * the reveal clamps elapsed to 0, giving 580; a null reveal gives 0.
 */
internal fun computeCutoutStaggerDelayMs(
    revealedAtMs: Long?,
    nowMs: Long,
    minStaggerMs: Long = 580L,
): Long = revealedAtMs?.let { ((minStaggerMs - (nowMs - it).coerceAtLeast(0L))).coerceAtLeast(0L) } ?: 0L

internal fun acceptCompactAutoRecognition(result: CupStickerRecognitionResult?): CupStickerRecognitionResult? = when {
    result == null || !result.hasAnyRecognizedField -> null
    // Since fromPhysicalSticker is the sticker-file test itself, a result passes only with a
    // sticker file, a normalizable code or a brand.
    !pickupEvidence(result, result.stickerFileName != null) -> null
    else -> result
}

internal fun shouldShowCompactCoverShimmer(
    coverImporting: Boolean,
    analyzingSticker: Boolean,
    rerecognizingSticker: Boolean,
    recroppingOcr: Boolean,
    cuttingCover: Boolean,
): Boolean = coverImporting || analyzingSticker || rerecognizingSticker || recroppingOcr || cuttingCover

internal fun shouldShowCompactDrinkUI(
    userClearedQuickSticker: Boolean,
    hasQuickPickupEvidence: Boolean,
    isAnalysisPending: Boolean,
    isDrinkContext: Boolean,
): Boolean = when {
    // Branch order sets priority, so evidence outranks pending analysis, and clearing outranks
    // both.
    userClearedQuickSticker -> false
    hasQuickPickupEvidence -> true
    isAnalysisPending -> false
    else -> isDrinkContext
}

/**
 * Pickup-info block visibility. A focused pickup-code field always keeps it visible; otherwise it
 * follows quick-pickup evidence and stays hidden while analysis is still pending.
 */
internal fun shouldShowCompactPickupFields(
    userClearedQuickSticker: Boolean,
    startWithSticker: Boolean,
    isDrinkContext: Boolean,
    hasQuickPickupEvidence: Boolean = startWithSticker || isDrinkContext,
    isAnalysisPending: Boolean = false,
    pickupCodeFocused: Boolean = false,
): Boolean = when {
    // Under the defaults, evidence is true whenever startWithSticker or isDrinkContext holds, so
    // the later branches give false only when both are false.
    pickupCodeFocused -> true
    userClearedQuickSticker -> false
    hasQuickPickupEvidence -> true
    isAnalysisPending -> false
    else -> isDrinkContext
}

/**
 * The slot appears for a known sticker file or a sticker-first start, unless the user cleared it.
 */
internal fun shouldShowCompactRightStickerSlot(
    userClearedQuickSticker: Boolean,
    pickupStickerFile: String?,
    startWithSticker: Boolean,
): Boolean = !userClearedQuickSticker && (pickupStickerFile != null || startWithSticker)
