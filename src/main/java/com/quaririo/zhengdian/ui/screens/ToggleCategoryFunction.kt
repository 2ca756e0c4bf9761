/*
 * Handles a tap on a category pill. The private class captures a full set of screen state as
 * constructor values and forwards all of it, plus the tapped category, to `toggleCategory`, so it
 * can serve as a `(FoodCategory) -> Unit` handler. `toggleCategory` sets or clears the category on
 * the draft photo at the current index, or on the standalone category when no photo sits there.
 * Choosing DRINK then expands the pickup section. For a photo, it also passes the photo's id and
 * the cut-out state to `enqueueAutoCutout`.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.collections.ArrayDeque

/**
 * `safeCurrentIndex` and `coverIndex` are plain Ints captured at construction. A handler built
 * before the pager moves still acts on the old index.
 */
private class ToggleCategoryFunction(
    private val triggerHaptic: () -> Unit,
    private val draftPhotos: SnapshotStateList<DraftPhoto>,
    private val safeCurrentIndex: Int,
    private val manuallyCategorizedIds: MutableSet<String>,
    private val initialDrinkTag: Boolean,
    private val standaloneCategory: MutableState<FoodCategory?>,
    private val pickupSectionExpanded: MutableState<Boolean>,
    private val entryId: String?,
    private val debugDemoMode: String?,
    private val viewModel: ZhengdianViewModel,
    private val manuallyCutoutToggledIds: MutableSet<String>,
    private val attemptedAutoCutoutIds: MutableSet<String>,
    private val pendingAutoCutoutIds: ArrayDeque<String>,
    private val scope: CoroutineScope,
    private val activeAutoCutoutId: MutableState<String?>,
    private val serialAutoCutoutJob: MutableState<Job?>,
    private val presentedInSheet: Boolean,
    private val sessionCompact: Boolean?,
    private val coverIndex: Int,
    private val saving: MutableState<Boolean>,
    private val context: Context,
    private val precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
    private val density: Density,
    private val quickCoverStageSizePx: MutableState<IntSize>,
    private val accentArgb: Int,
    private val borderArgb: Int,
    private val shadowArgb: Int,
    private val isDark: Boolean,
    private val lastQuickStageRevealAtMs: MutableState<Long>,
    private val animationsEnabled: Boolean,
    private val settledCutoutBadgeIds: SnapshotStateList<String>,
    private val cutoutBadgeJob: MutableState<Job?>,
    private val manuallyPickedStyle: MutableState<Boolean>,
    private val displayStyle: MutableState<EntryDisplayStyle>,
) : (FoodCategory) -> Unit {
    override fun invoke(category: FoodCategory) {
        // Arguments go by name, so reordering `toggleCategory`'s parameters cannot misbind the
        // many same-typed values here.
        toggleCategory(
            triggerHaptic = triggerHaptic,
            draftPhotos = draftPhotos,
            safeCurrentIndex = safeCurrentIndex,
            manuallyCategorizedIds = manuallyCategorizedIds,
            initialDrinkTag = initialDrinkTag,
            standaloneCategory = standaloneCategory,
            pickupSectionExpanded = pickupSectionExpanded,
            entryId = entryId,
            debugDemoMode = debugDemoMode,
            viewModel = viewModel,
            manuallyCutoutToggledIds = manuallyCutoutToggledIds,
            attemptedAutoCutoutIds = attemptedAutoCutoutIds,
            pendingAutoCutoutIds = pendingAutoCutoutIds,
            scope = scope,
            activeAutoCutoutId = activeAutoCutoutId,
            serialAutoCutoutJob = serialAutoCutoutJob,
            presentedInSheet = presentedInSheet,
            sessionCompact = sessionCompact,
            coverIndex = coverIndex,
            saving = saving,
            context = context,
            precomputedDemoCutout = precomputedDemoCutout,
            density = density,
            quickCoverStageSizePx = quickCoverStageSizePx,
            accentArgb = accentArgb,
            borderArgb = borderArgb,
            shadowArgb = shadowArgb,
            isDark = isDark,
            lastQuickStageRevealAtMs = lastQuickStageRevealAtMs,
            animationsEnabled = animationsEnabled,
            settledCutoutBadgeIds = settledCutoutBadgeIds,
            cutoutBadgeJob = cutoutBadgeJob,
            manuallyPickedStyle = manuallyPickedStyle,
            displayStyle = displayStyle,
            category = category,
        )
    }
}

/**
 * A tap on a category pill: the current photo takes [category], or loses it when it already had
 * it; with no photo the form's own category does. The user's pick keeps the sticker analysis from
 * changing the photo's category again. A drink opens the pickup fields and queues the photo's
 * automatic cut-out.
 */
internal fun toggleCategory(
    triggerHaptic: () -> Unit,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    safeCurrentIndex: Int,
    manuallyCategorizedIds: MutableSet<String>,
    initialDrinkTag: Boolean,
    standaloneCategory: MutableState<FoodCategory?>,
    pickupSectionExpanded: MutableState<Boolean>,
    entryId: String?,
    debugDemoMode: String?,
    viewModel: ZhengdianViewModel,
    manuallyCutoutToggledIds: MutableSet<String>,
    attemptedAutoCutoutIds: MutableSet<String>,
    pendingAutoCutoutIds: ArrayDeque<String>,
    scope: CoroutineScope,
    activeAutoCutoutId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    presentedInSheet: Boolean,
    sessionCompact: Boolean?,
    coverIndex: Int,
    saving: MutableState<Boolean>,
    context: Context,
    precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
    density: Density,
    quickCoverStageSizePx: MutableState<IntSize>,
    accentArgb: Int,
    borderArgb: Int,
    shadowArgb: Int,
    isDark: Boolean,
    lastQuickStageRevealAtMs: MutableState<Long>,
    animationsEnabled: Boolean,
    settledCutoutBadgeIds: SnapshotStateList<String>,
    cutoutBadgeJob: MutableState<Job?>,
    manuallyPickedStyle: MutableState<Boolean>,
    displayStyle: MutableState<EntryDisplayStyle>,
    category: FoodCategory,
) {
    // Haptic feedback fires before any check, so every tap gets it, including one that only clears
    // a category.
    triggerHaptic()
    // `getOrNull` yields null when the index is out of range, for example index 0 on an empty
    // list. That routes the tap to `standaloneCategory` instead of a photo.
    val draft = draftPhotos.getOrNull(safeCurrentIndex)
    // A tap on the category already held turns it off. Example: the current category is DRINK;
    // tapping DRINK gives null, while tapping any other category gives that category.
    val next = category.takeUnless { it == (if (draft != null) draft.category else standaloneCategory.value) }
    if (draft == null) {
        standaloneCategory.value = next
    } else {
        // Writing a new element back through the index is what the `SnapshotStateList` observes.
        // Mutating the old draft in place would not be recorded as a list change.
        draftPhotos[safeCurrentIndex] = draft.copy(category = next)
        // The id is recorded even when the tap cleared the category, so clearing also counts as
        // the user's own choice.
        manuallyCategorizedIds.add(draft.id)
    }
    // Only a tap that leaves DRINK selected goes on. Clearing DRINK or picking another category
    // neither collapses the pickup section nor touches queued cut-outs.
    if (next != FoodCategory.DRINK) return
    pickupSectionExpanded.value = true
    // The standalone category has no photo to cut out. While a save is running, no new cut-out is
    // queued, but the pickup section still opens.
    if (draft == null || saving.value) return
    // These arguments are positional, so they must follow `enqueueAutoCutout`'s parameter order
    // exactly. Many neighbours share a type (Ints, Booleans, `MutableState`s), so a reorder there
    // could compile while silently misbinding values.
    enqueueAutoCutout(
        entryId, debugDemoMode, viewModel, manuallyCutoutToggledIds, attemptedAutoCutoutIds, pendingAutoCutoutIds,
        draftPhotos, scope, activeAutoCutoutId, serialAutoCutoutJob, presentedInSheet, sessionCompact, coverIndex,
        saving, context, precomputedDemoCutout, density, quickCoverStageSizePx, accentArgb, borderArgb, shadowArgb,
        isDark, lastQuickStageRevealAtMs, animationsEnabled, settledCutoutBadgeIds, cutoutBadgeJob,
        manuallyPickedStyle, displayStyle, draft.id,
    )
}
