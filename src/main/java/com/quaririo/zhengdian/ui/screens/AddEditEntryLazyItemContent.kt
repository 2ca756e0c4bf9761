/*
 * Renders the photo workbench of the add/edit entry list as one lazy item, choosing between an
 * empty layout and a populated one based on draftPhotos. Plain values such as safeCurrentIndex,
 * coverIndex, currentDraft and visibleDrafts are fixed for the life of one instance. The
 * MutableState holders and SnapshotStateList are shared with the rest of the screen, and this code
 * reads and writes them. invoke only lays out composables and routes every user action to
 * callbacks that write back into those shared holders, either in inline lambdas or through
 * AddEditEntryToggleCategory, AddEditEntryRemoveDraft and the companion factories. Those callbacks
 * act on the index this instance was built with, not on whatever currentIndexState holds later.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Photo workbench item.
 *
 * Layout:
 *   Empty     → drop zone + pill row.
 *   Non-empty → preview stage, style chips (more than one visible photo), thumb strip,
 *               then the category row (single photo) or MultiPhotoCurrentCard.
 */
internal class AddEditEntryLazyItemContent(
    private val draftPhotos: SnapshotStateList<DraftPhoto>,
    private val triggerHaptic: () -> Unit,
    private val safeCurrentIndex: Int,
    private val manuallyCategorizedIds: MutableSet<String>,
    private val entryId: String?,
    private val debugDemoMode: String?,
    private val viewModel: ZhengdianViewModel,
    private val manuallyCutoutToggledIds: MutableSet<String>,
    private val attemptedAutoCutoutIds: MutableSet<String>,
    private val pendingAutoCutoutIds: kotlin.collections.ArrayDeque<String>,
    private val scope: CoroutineScope,
    private val context: android.content.Context,
    private val density: Density,
    private val presentedInSheet: Boolean,
    private val sessionCompact: Boolean?,
    private val accentArgb: Int,
    private val borderArgb: Int,
    private val shadowArgb: Int,
    private val isDark: Boolean,
    private val coverIndex: Int,
    private val animationsEnabled: Boolean,
    private val initialDrinkTag: Boolean,
    private val savingState: androidx.compose.runtime.MutableState<Boolean>,
    private val activeSourceSheetState: androidx.compose.runtime.MutableState<MediaSourcePurpose?>,
    private val standaloneCategoryState: androidx.compose.runtime.MutableState<FoodCategory?>,
    private val pickupSectionExpandedState: androidx.compose.runtime.MutableState<Boolean>,
    private val activeAutoCutoutIdState: androidx.compose.runtime.MutableState<String?>,
    private val serialAutoCutoutJobState: androidx.compose.runtime.MutableState<Job?>,
    private val precomputedDemoCutoutState: androidx.compose.runtime.MutableState<CutoutPhotoOutcome.Success?>,
    private val quickCoverStageSizePxState: androidx.compose.runtime.MutableState<IntSize>,
    private val lastQuickStageRevealAtMsState: androidx.compose.runtime.MutableState<Long>,
    private val settledCutoutBadgeIds: SnapshotStateList<String>,
    private val cutoutBadgeJobState: androidx.compose.runtime.MutableState<Job?>,
    private val manuallyPickedStyleState: androidx.compose.runtime.MutableState<Boolean>,
    private val displayStyleState: androidx.compose.runtime.MutableState<EntryDisplayStyle>,
    private val currentDraft: DraftPhoto?,
    private val visibleDrafts: List<DraftPhoto>,
    private val previewEntry: EntryWithPhotos,
    private val fullscreenViewer: FullscreenViewerController,
    private val previewModeState: androidx.compose.runtime.MutableState<PhotoPreviewMode>,
    private val cuttingDraftIdState: androidx.compose.runtime.MutableState<String?>,
    private val manualCutoutJobState: androidx.compose.runtime.MutableState<Job?>,
    private val colors: com.quaririo.zhengdian.ui.theme.ZhengdianColors,
    private val typography: com.quaririo.zhengdian.ui.theme.ShikeTypography,
    private val currentIndexState: androidx.compose.runtime.MutableIntState,
    private val coverStage: (DraftPhoto) -> CoverDraftStage,
) {
    // Reading .value on a state holder here subscribes this composition to it. Changes to
    // savingState, previewModeState, displayStyleState, cuttingDraftIdState,
    // activeAutoCutoutIdState or standaloneCategoryState therefore redraw the item.
    @Composable
    operator fun invoke(it: LazyItemScope) {
        // The branch tests the full draftPhotos list, not visibleDrafts. A list whose drafts are
        // all left out of visibleDrafts still takes the populated layout.
        if (draftPhotos.isEmpty()) {
            // The pick action is disabled while savingState is true. When enabled, it opens the
            // source sheet by setting activeSourceSheetState to MediaSourcePurpose.MEAL, the same
            // purpose the thumb strip's quick picker uses below.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Empty: drop zone plus the standalone category row.
                EmptyPhotoWorkbenchCard(
                    enabled = !savingState.value,
                    onPick = { triggerHaptic(); activeSourceSheetState.value = MediaSourcePurpose.MEAL },
                )
                // With no drafts, the pill row shows standaloneCategoryState, so the category
                // chosen here is held outside any draft. AddEditEntryToggleCategory receives that
                // state together with the draft list and applies the choice. The same long
                // argument list is built three times in this method, so a new constructor
                // parameter must be added at all three sites.
                CategoryPillRow(
                    selected = standaloneCategoryState.value,
                    onSelected = AddEditEntryToggleCategory(
                        triggerHaptic = triggerHaptic,
                        draftPhotos = draftPhotos,
                        safeCurrentIndex = safeCurrentIndex,
                        manuallyCategorizedIds = manuallyCategorizedIds,
                        initialDrinkTag = initialDrinkTag,
                        standaloneCategoryState = standaloneCategoryState,
                        pickupSectionExpandedState = pickupSectionExpandedState,
                        entryId = entryId,
                        debugDemoMode = debugDemoMode,
                        viewModel = viewModel,
                        manuallyCutoutToggledIds = manuallyCutoutToggledIds,
                        attemptedAutoCutoutIds = attemptedAutoCutoutIds,
                        pendingAutoCutoutIds = pendingAutoCutoutIds,
                        scope = scope,
                        activeAutoCutoutIdState = activeAutoCutoutIdState,
                        serialAutoCutoutJobState = serialAutoCutoutJobState,
                        presentedInSheet = presentedInSheet,
                        sessionCompact = sessionCompact,
                        coverIndex = coverIndex,
                        savingState = savingState,
                        context = context,
                        precomputedDemoCutoutState = precomputedDemoCutoutState,
                        density = density,
                        quickCoverStageSizePxState = quickCoverStageSizePxState,
                        accentArgb = accentArgb,
                        borderArgb = borderArgb,
                        shadowArgb = shadowArgb,
                        isDark = isDark,
                        lastQuickStageRevealAtMsState = lastQuickStageRevealAtMsState,
                        animationsEnabled = animationsEnabled,
                        settledCutoutBadgeIds = settledCutoutBadgeIds,
                        cutoutBadgeJobState = cutoutBadgeJobState,
                        manuallyPickedStyleState = manuallyPickedStyleState,
                        displayStyleState = displayStyleState,
                    ),
                )
            }
        } else {
            // The populated layout stacks, in order: the preview stage, the optional style chips,
            // the thumbnail strip, and then either the single-photo category row or the
            // multi-photo card.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // showPendingChip is true only when the current draft's id matches either the
                // manual cutout in flight (cuttingDraftIdState) or the automatic one
                // (activeAutoCutoutIdState). compactStrip, by contrast, turns on while any draft's
                // manual cutout runs, current or not. onToggleMode maps CARD to SINGLE and any
                // other mode to CARD. Inside the fullscreen and cutout lambdas, `it` is the
                // non-null currentDraft from let, not the LazyItemScope parameter.
                WorkbenchPreviewStage(
                    previewMode = previewModeState.value,
                    draft = currentDraft,
                    currentIndex = safeCurrentIndex,
                    coverIndex = coverIndex,
                    photoCount = draftPhotos.size,
                    visiblePhotoCount = visibleDrafts.size,
                    previewEntry = previewEntry,
                    showPendingChip = currentDraft != null && (
                        cuttingDraftIdState.value == currentDraft!!.id ||
                            activeAutoCutoutIdState.value == currentDraft!!.id
                        ),
                    compactStrip = cuttingDraftIdState.value != null,
                    resolvePhoto = AddEditEntryPhotoFileResolver(viewModel),
                    onToggleMode = { triggerHaptic(); previewModeState.value = if (previewModeState.value == PhotoPreviewMode.CARD) PhotoPreviewMode.SINGLE else PhotoPreviewMode.CARD },
                    onOpenFullscreen = { currentDraft?.let { openPhotoCropper(viewModel, triggerHaptic, fullscreenViewer, savingState, scope, draftPhotos, pendingAutoCutoutIds, attemptedAutoCutoutIds, settledCutoutBadgeIds, activeAutoCutoutIdState, serialAutoCutoutJobState, cuttingDraftIdState, manualCutoutJobState, context, debugDemoMode, precomputedDemoCutoutState, density, presentedInSheet, entryId, sessionCompact, quickCoverStageSizePxState, accentArgb, borderArgb, shadowArgb, isDark, animationsEnabled, cutoutBadgeJobState, manuallyPickedStyleState, displayStyleState, it) } },
                    coverStage = coverStage,
                    onToggleCutout = { currentDraft?.let { handleCutoutAction(triggerHaptic, manuallyCutoutToggledIds, pendingAutoCutoutIds, draftPhotos, scope, settledCutoutBadgeIds, savingState, activeAutoCutoutIdState, serialAutoCutoutJobState, viewModel, density, presentedInSheet, entryId, sessionCompact, quickCoverStageSizePxState, accentArgb, borderArgb, shadowArgb, isDark, animationsEnabled, cutoutBadgeJobState, manuallyPickedStyleState, displayStyleState, cuttingDraftIdState, context, debugDemoMode, precomputedDemoCutoutState, manualCutoutJobState, it) } },
                )
                // The chips depend on visibleDrafts rather than draftPhotos. For example, three
                // drafts with only one of them in visibleDrafts show no chips, and two visible
                // drafts show one chip per EntryDisplayStyle constant.
                if (visibleDrafts.size > 1) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips follow the enum's declaration order. Each takes weight 1f, so the
                        // row splits its width evenly however many constants exist.
                        EntryDisplayStyle.values().forEach { style ->
                            val selected = displayStyleState.value == style
                            // Selection is a plain equality check against displayStyleState, so
                            // exactly one chip is highlighted at a time: the one holding the
                            // current value.
                            val chipBg = if (selected) colors.accent else colors.cell
                            val chipFg = if (selected) colors.onAccent else colors.inkDim
                            // The modifier order matters. Clip comes before background, so the
                            // fill is circular. Clickable comes before padding, so the touch and
                            // ripple area covers the padded chip and is clipped to the circle.
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(CircleShape)
                                    .background(chipBg)
                                    .let {
                                        // This `it` is the modifier chain passed into let, not the
                                        // LazyItemScope. let only threads the chain through
                                        // clickable.
                                        it.clickable {
                                            triggerHaptic()
                                            // Setting manuallyPickedStyleState records that the
                                            // user chose the style. It is one of the holders also
                                            // handed to the cutout and category helpers, so they
                                            // can tell a user choice apart from the starting
                                            // value.
                                            manuallyPickedStyleState.value = true
                                            displayStyleState.value = style
                                            // Choosing a style forces CARD preview mode, while
                                            // selecting a thumbnail below forces SINGLE. This
                                            // keeps the two controls driving the stage in opposite
                                            // directions.
                                            previewModeState.value = PhotoPreviewMode.CARD
                                        }
                                    }
                                    .padding(horizontal = 8.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                // This when is used as an expression over the enum, so it must be
                                // exhaustive. Adding an EntryDisplayStyle constant will not
                                // compile until a matching icon branch is added here.
                                val icon = when (style) {
                                    EntryDisplayStyle.COVER -> Icons.Outlined.Photo
                                    EntryDisplayStyle.GRID -> Icons.Outlined.GridView
                                    EntryDisplayStyle.STACK -> Icons.Outlined.Layers
                                }
                                // The icon has no content description because the text label
                                // beside it, taken from style.labelRes, names the style.
                                Icon(
                                    imageVector = icon,
                                    contentDescription = null,
                                    tint = chipFg,
                                    modifier = Modifier.size(14.dp),
                                )
                                Spacer(modifier = Modifier.width(5.dp))
                                // The label is limited to one line with an ellipsis because each
                                // chip's width is fixed by the equal weights, not by its text
                                // length.
                                Text(
                                    stringResource(style.labelRes),
                                    style = typography.caption.copy(
                                        fontWeight = if (selected) {
                                            // Weight alone marks the selected label: SemiBold when
                                            // selected and Medium otherwise, alongside the accent
                                            // colour swap above.
                                            androidx.compose.ui.text.font.FontWeight.SemiBold
                                        } else {
                                            androidx.compose.ui.text.font.FontWeight.Medium
                                        },
                                    ),
                                    color = chipFg,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
                // The strip receives the full draftPhotos list, so the indices it reports back are
                // positions in draftPhotos. That is the same index space as currentIndexState,
                // coverIndex and safeCurrentIndex. Selecting a thumbnail writes the index straight
                // into currentIndexState and switches the stage to SINGLE mode. Removal is
                // delegated to AddEditEntryRemoveDraft, which is given the index and preview
                // states so it can adjust them after a draft leaves the list.
                PhotoThumbStrip(
                    drafts = draftPhotos,
                    currentIndex = safeCurrentIndex,
                    coverIndex = coverIndex,
                    resolvePhoto = ResolvePhotoFileFunction(viewModel),
                    onSelectPreview = { index ->
                        triggerHaptic()
                        currentIndexState.intValue = index
                        previewModeState.value = PhotoPreviewMode.SINGLE
                    },
                    onRemove = AddEditEntryRemoveDraft(
                        draftPhotos = draftPhotos,
                        triggerHaptic = triggerHaptic,
                        manuallyCutoutToggledIds = manuallyCutoutToggledIds,
                        manuallyCategorizedIds = manuallyCategorizedIds,
                        pendingAutoCutoutIds = pendingAutoCutoutIds,
                        savingState = savingState,
                        currentIndexState = currentIndexState,
                        previewModeState = previewModeState,
                    ),
                    onOpenQuickPicker = { triggerHaptic(); activeSourceSheetState.value = MediaSourcePurpose.MEAL },
                )
                // This branch counts every draft, not just visible ones. One draft always gets the
                // plain category row, and two or more always get MultiPhotoCurrentCard.
                if (draftPhotos.size == 1) {
                    // Index 0 is in range because the size was just checked to be 1. Here the row
                    // reflects the draft's own category instead of standaloneCategoryState.
                    val category = draftPhotos[0].category
                    CategoryPillRow(
                        selected = category,
                        onSelected = AddEditEntryToggleCategory(
                            triggerHaptic = triggerHaptic,
                            draftPhotos = draftPhotos,
                            safeCurrentIndex = safeCurrentIndex,
                            manuallyCategorizedIds = manuallyCategorizedIds,
                            initialDrinkTag = initialDrinkTag,
                            standaloneCategoryState = standaloneCategoryState,
                            pickupSectionExpandedState = pickupSectionExpandedState,
                            entryId = entryId,
                            debugDemoMode = debugDemoMode,
                            viewModel = viewModel,
                            manuallyCutoutToggledIds = manuallyCutoutToggledIds,
                            attemptedAutoCutoutIds = attemptedAutoCutoutIds,
                            pendingAutoCutoutIds = pendingAutoCutoutIds,
                            scope = scope,
                            activeAutoCutoutIdState = activeAutoCutoutIdState,
                            serialAutoCutoutJobState = serialAutoCutoutJobState,
                            presentedInSheet = presentedInSheet,
                            sessionCompact = sessionCompact,
                            coverIndex = coverIndex,
                            savingState = savingState,
                            context = context,
                            precomputedDemoCutoutState = precomputedDemoCutoutState,
                            density = density,
                            quickCoverStageSizePxState = quickCoverStageSizePxState,
                            accentArgb = accentArgb,
                            borderArgb = borderArgb,
                            shadowArgb = shadowArgb,
                            isDark = isDark,
                            lastQuickStageRevealAtMsState = lastQuickStageRevealAtMsState,
                            animationsEnabled = animationsEnabled,
                            settledCutoutBadgeIds = settledCutoutBadgeIds,
                            cutoutBadgeJobState = cutoutBadgeJobState,
                            manuallyPickedStyleState = manuallyPickedStyleState,
                            displayStyleState = displayStyleState,
                        ),
                    )
                } else {
                    // If currentDraft is null with two or more drafts present, nothing is drawn
                    // below the thumbnail strip.
                    currentDraft?.let { draft ->
                        val photoCount = draftPhotos.size
                        // The cover chip shows only when the index this instance holds equals
                        // coverIndex. Both are positions in draftPhotos.
                        val isCover = safeCurrentIndex == coverIndex
                        // An archived draft always gets the archive button. A non-archived draft
                        // gets it only while more than one draft is visible. For example, with two
                        // drafts and only one visible, the visible draft shows no archive button.
                        val coverCanBeCleared = draft.archived || visibleDrafts.size > 1
                        // The crop button needs all three conditions: more than one visible draft,
                        // a cutout draft, and GRID style. Under COVER or STACK, a cutout draft
                        // shows no crop button here.
                        val showMultiCutoutCrop = visibleDrafts.size > 1 &&
                            draft.isCutout &&
                            displayStyleState.value == EntryDisplayStyle.GRID
                        // Every callback below is bound to safeCurrentIndex and the captured draft
                        // at composition time. For example, onCaptionChange writes to that index
                        // even if currentIndexState changes before the callback runs, until the
                        // item recomposes with a new instance.
                        MultiPhotoCurrentCard(
                            currentIndex = safeCurrentIndex,
                            totalCount = photoCount,
                            draft = draft,
                            showCoverChip = isCover,
                            showArchiveButton = coverCanBeCleared,
                            showCropButton = showMultiCutoutCrop,
                            onSelectCategory = AddEditEntryToggleCategory(
                                triggerHaptic = triggerHaptic,
                                draftPhotos = draftPhotos,
                                safeCurrentIndex = safeCurrentIndex,
                                manuallyCategorizedIds = manuallyCategorizedIds,
                                initialDrinkTag = initialDrinkTag,
                                standaloneCategoryState = standaloneCategoryState,
                                pickupSectionExpandedState = pickupSectionExpandedState,
                                entryId = entryId,
                                debugDemoMode = debugDemoMode,
                                viewModel = viewModel,
                                manuallyCutoutToggledIds = manuallyCutoutToggledIds,
                                attemptedAutoCutoutIds = attemptedAutoCutoutIds,
                                pendingAutoCutoutIds = pendingAutoCutoutIds,
                                scope = scope,
                                activeAutoCutoutIdState = activeAutoCutoutIdState,
                                serialAutoCutoutJobState = serialAutoCutoutJobState,
                                presentedInSheet = presentedInSheet,
                                sessionCompact = sessionCompact,
                                coverIndex = coverIndex,
                                savingState = savingState,
                                context = context,
                                precomputedDemoCutoutState = precomputedDemoCutoutState,
                                density = density,
                                quickCoverStageSizePxState = quickCoverStageSizePxState,
                                accentArgb = accentArgb,
                                borderArgb = borderArgb,
                                shadowArgb = shadowArgb,
                                isDark = isDark,
                                lastQuickStageRevealAtMsState = lastQuickStageRevealAtMsState,
                                animationsEnabled = animationsEnabled,
                                settledCutoutBadgeIds = settledCutoutBadgeIds,
                                cutoutBadgeJobState = cutoutBadgeJobState,
                                manuallyPickedStyleState = manuallyPickedStyleState,
                                displayStyleState = displayStyleState,
                            ),
                            onCrop = { openPhotoCropper(viewModel, triggerHaptic, fullscreenViewer, savingState, scope, draftPhotos, pendingAutoCutoutIds, attemptedAutoCutoutIds, settledCutoutBadgeIds, activeAutoCutoutIdState, serialAutoCutoutJobState, cuttingDraftIdState, manualCutoutJobState, context, debugDemoMode, precomputedDemoCutoutState, density, presentedInSheet, entryId, sessionCompact, quickCoverStageSizePxState, accentArgb, borderArgb, shadowArgb, isDark, animationsEnabled, cutoutBadgeJobState, manuallyPickedStyleState, displayStyleState, draft) },
                            onCaptionChange = captionUpdated(
                                draftPhotos = draftPhotos,
                                currentIndex = safeCurrentIndex,
                                draft = draft,
                            ),
                            onSetAsCover = setAsCoverSelected(
                                index = safeCurrentIndex,
                                draftPhotos = draftPhotos,
                                triggerHaptic = triggerHaptic,
                                currentIndexState = currentIndexState,
                            ),
                            onArchive = archiveToggled(
                                index = safeCurrentIndex,
                                draftPhotos = draftPhotos,
                                drafts = visibleDrafts,
                                triggerHaptic = triggerHaptic,
                            ),
                            onMoveLeft = moveDraftEarlier(
                                index = safeCurrentIndex,
                                draftPhotos = draftPhotos,
                                triggerHaptic = triggerHaptic,
                                currentIndexState = currentIndexState,
                            ),
                            onMoveRight = moveDraftLater(
                                index = safeCurrentIndex,
                                draftPhotos = draftPhotos,
                                triggerHaptic = triggerHaptic,
                                currentIndexState = currentIndexState,
                            ),
                        )
                    }
                }
            }
        }

    }

    // Each factory returns a closure that fixes an index and the list references when it is
    // called. Because the factories live in the companion, the closures do not hold on to the
    // enclosing instance or its other state.
    companion object {
        /**
         * This replaces the whole element at currentIndex with a copy of the captured draft,
         * changing only name (the dish name the caption field edits). Writing through the
         * SnapshotStateList setter is what makes readers of the list recompose.
         */
        private fun captionUpdated(
            draftPhotos: SnapshotStateList<DraftPhoto>,
            currentIndex: Int,
            draft: DraftPhoto,
        ): (String) -> Unit = { updated ->
            draftPhotos[currentIndex] = draft.copy(name = updated)
        }

        /**
         * The returned action hands the fixed index to setAsCover, along with currentIndexState,
         * so that setAsCover can update the selection as well as the draft list.
         */
        private fun setAsCoverSelected(
            index: Int,
            draftPhotos: SnapshotStateList<DraftPhoto>,
            triggerHaptic: () -> Unit,
            currentIndexState: androidx.compose.runtime.MutableIntState,
        ): () -> Unit = {
            setAsCover(draftPhotos, triggerHaptic, currentIndexState, index)
        }

        /**
         * Both the mutable draftPhotos and the visibleDrafts snapshot are passed to
         * toggleArchivedAt. The snapshot is the one taken when this item was built, not a view
         * recomputed at click time.
         */
        private fun archiveToggled(
            index: Int,
            draftPhotos: SnapshotStateList<DraftPhoto>,
            drafts: List<DraftPhoto>,
            triggerHaptic: () -> Unit,
        ): () -> Unit = {
            toggleArchivedAt(draftPhotos, drafts, triggerHaptic, index)
        }

        /**
         * The action passes a step of -1 to moveDraftBy, together with currentIndexState, so that
         * moveDraftBy can keep the selection on the moved draft.
         */
        private fun moveDraftEarlier(
            index: Int,
            draftPhotos: SnapshotStateList<DraftPhoto>,
            triggerHaptic: () -> Unit,
            currentIndexState: androidx.compose.runtime.MutableIntState,
        ): () -> Unit = {
            moveDraftBy(draftPhotos, triggerHaptic, currentIndexState, index, -1)
        }

        /**
         * This mirrors moveDraftEarlier with a step of +1. Both share moveDraftBy, so any bounds
         * handling at either end of the list lives there.
         */
        private fun moveDraftLater(
            index: Int,
            draftPhotos: SnapshotStateList<DraftPhoto>,
            triggerHaptic: () -> Unit,
            currentIndexState: androidx.compose.runtime.MutableIntState,
        ): () -> Unit = {
            moveDraftBy(draftPhotos, triggerHaptic, currentIndexState, index, 1)
        }
    }
}
