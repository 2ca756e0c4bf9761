/*
 * Binds the add/edit entry screen's category-toggle state into a (FoodCategory) -> Unit function
 * value. The constructor captures draft photos, the manually chosen id sets, the auto-cutout
 * queue, job and active-id holders, density, ARGB colors and the style and saving states. invoke
 * forwards every field, in the same order, together with the category, to toggleCategory. Mutable
 * holders are shared with the screen, so changes made through them are seen there. Captured plain
 * values such as coverIndex, safeCurrentIndex, sessionCompact and isDark stay as they were at
 * construction, so the callback must be rebuilt for new values to take effect.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import kotlin.collections.ArrayDeque

/**
 * The constructor order mirrors the argument list in invoke. Several parameters have the same
 * type, for example accentArgb, borderArgb and shadowArgb, or presentedInSheet, isDark and
 * animationsEnabled. Swapping any of them compiles without error but passes the wrong value.
 */
internal class AddEditEntryToggleCategory12(
    private val triggerHaptic: () -> Unit,
    private val draftPhotos: SnapshotStateList<DraftPhoto>,
    private val safeCurrentIndex: Int,
    private val manuallyCategorizedIds: MutableSet<String>,
    private val initialDrinkTag: Boolean,
    private val standaloneCategoryState: MutableState<FoodCategory?>,
    private val pickupSectionExpandedState: MutableState<Boolean>,
    private val entryId: String?,
    private val debugDemoMode: String?,
    private val viewModel: com.quaririo.zhengdian.ui.ZhengdianViewModel,
    private val manuallyCutoutToggledIds: MutableSet<String>,
    private val attemptedAutoCutoutIds: MutableSet<String>,
    private val pendingAutoCutoutIds: ArrayDeque<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val activeAutoCutoutIdState: MutableState<String?>,
    private val serialAutoCutoutJobState: MutableState<kotlinx.coroutines.Job?>,
    private val presentedInSheet: Boolean,
    private val sessionCompact: Boolean?,
    private val coverIndex: Int,
    private val savingState: MutableState<Boolean>,
    private val context: android.content.Context,
    private val precomputedDemoCutoutState: MutableState<com.quaririo.zhengdian.ui.CutoutPhotoOutcome.Success?>,
    private val density: androidx.compose.ui.unit.Density,
    private val quickCoverStageSizePxState: MutableState<androidx.compose.ui.unit.IntSize>,
    private val accentArgb: Int,
    private val borderArgb: Int,
    private val shadowArgb: Int,
    private val isDark: Boolean,
    private val lastQuickStageRevealAtMsState: MutableState<Long>,
    private val animationsEnabled: Boolean,
    private val settledCutoutBadgeIds: SnapshotStateList<String>,
    private val cutoutBadgeJobState: MutableState<kotlinx.coroutines.Job?>,
    private val manuallyPickedStyleState: MutableState<Boolean>,
    private val displayStyleState: MutableState<EntryDisplayStyle>,
) : (FoodCategory) -> Unit {

    // Every argument is positional except category, so toggleCategory sees the state captured at
    // construction plus the chosen category.
    override fun invoke(category: FoodCategory) {
        toggleCategory(
            triggerHaptic, draftPhotos, safeCurrentIndex, manuallyCategorizedIds, initialDrinkTag, standaloneCategoryState, pickupSectionExpandedState, entryId, debugDemoMode, viewModel, manuallyCutoutToggledIds, attemptedAutoCutoutIds, pendingAutoCutoutIds, scope, activeAutoCutoutIdState, serialAutoCutoutJobState, presentedInSheet, sessionCompact, coverIndex, savingState, context, precomputedDemoCutoutState, density, quickCoverStageSizePxState, accentArgb, borderArgb, shadowArgb, isDark, lastQuickStageRevealAtMsState, animationsEnabled, settledCutoutBadgeIds, cutoutBadgeJobState, manuallyPickedStyleState, displayStyleState, category = category,
        )
    }
}
