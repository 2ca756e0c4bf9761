/*
 * Draws the entry editor's cover preview for one draft photo. The stage has the given width and a
 * fixed height. Inside it sits either the cutout-lift image view or a placeholder card, plus a
 * photo-count badge when there are several drafts and a pill that starts or toggles the sticker
 * cutout. All state arrives through the constructor as state shared with the editing screen. This
 * class only reads that state to choose what to draw and writes back just the measured stage size.
 * On a tap, it passes the whole state set to AddEditEntryScreen_handleCutoutAction. The widths
 * come from the cover aspect ratio, so the badge and the pill line up with the drawn cover's
 * edges.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.debug.QuickMotionDemoSupport
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.components.CutoutLiftStage
import com.quaririo.zhengdian.ui.components.JournalShimmerOverlay
import com.quaririo.zhengdian.ui.components.QuickMotionMath
import kotlin.comparisons.maxOf
import kotlin.comparisons.minOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 封面草稿舞台：封面预览、多图计数角标与抠图切换按钮。
 *
 * 构造参数为外层编辑界面捕获的状态。
 */
internal class CoverDraftStage(
    private val coverDraft: DraftPhoto,
    private val density: androidx.compose.ui.unit.Density,
    private val viewModel: com.quaririo.zhengdian.ui.ZhengdianViewModel,
    private val debugDemoMode: String?,
    private val quickStageHeight: androidx.compose.ui.unit.Dp,
    private val cuttingDraftId: MutableState<String?>,
    private val activeAutoCutoutId: MutableState<String?>,
    private val analyzingSticker: MutableState<Boolean>,
    private val rerecognizingSticker: MutableState<Boolean>,
    private val recroppingOcr: MutableState<Boolean>,
    private val coverAspectRatio: MutableState<Float>,
    private val quickCoverStageSizePx: MutableState<androidx.compose.ui.unit.IntSize>,
    private val animationsEnabled: Boolean,
    private val colors: com.quaririo.zhengdian.ui.theme.ZhengdianColors,
    private val draftPhotos: androidx.compose.runtime.snapshots.SnapshotStateList<DraftPhoto>,
    private val settledCutoutBadgeIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val typography: com.quaririo.zhengdian.ui.theme.ShikeTypography,
    private val triggerHaptic: () -> Unit,
    private val manuallyCutoutToggledIds: MutableSet<String>,
    private val pendingAutoCutoutIds: ArrayDeque<String>,
    private val scope: CoroutineScope,
    private val presentedInSheet: Boolean,
    private val entryId: String?,
    private val sessionCompact: Boolean?,
    private val accentArgb: Int,
    private val borderArgb: Int,
    private val shadowArgb: Int,
    private val isDark: Boolean,
    private val context: Context,
    private val saving: MutableState<Boolean>,
    private val serialAutoCutoutJob: MutableState<Job?>,
    private val cutoutBadgeJob: MutableState<Job?>,
    private val manuallyPickedStyle: MutableState<Boolean>,
    private val displayStyle: MutableState<EntryDisplayStyle>,
    private val precomputedDemoCutout: MutableState<CutoutPhotoOutcome.Success?>,
    private val manualCutoutJob: MutableState<Job?>,
) {
    // 第一个宽度参数不参与布局，舞台宽度取第二个参数。
    @Composable
    operator fun invoke(cardWidth: Dp, stageWidth: Dp) {
        // A draft counts as busy when either the manual cutting id or the active automatic cutout
        // id equals its id. This flag disables the pill and feeds the spinner choice below.
        val isCuttingThis = cuttingDraftId.value == coverDraft.id || activeAutoCutoutId.value == coverDraft.id
        // The shimmer flag looks only at the manual cutting id, not the automatic one. So an
        // automatic cutout alone does not count as cutting for this check.
        val shouldShowCompactCoverShimmer = com.quaririo.zhengdian.ui.shouldShowCompactCoverShimmer(
            coverDraft.sourceUri != null,
            analyzingSticker.value,
            rerecognizingSticker.value,
            recroppingOcr.value,
            cuttingDraftId.value == coverDraft.id,
        )
        // The layout sizes are converted to pixels for the math helper, and its pixel result is
        // converted back to Dp.
        val fittedWidth = with(density) {
            QuickMotionMath.quickCoverFittedWidthPx(
                stageWidth.toPx(),
                quickStageHeight.toPx(),
                4.dp.toPx(),
                116.dp.toPx(),
                coverAspectRatio.value,
            ).toDp()
        }
        // The cover width is clamped between 116dp and the stage width, and the stage width wins
        // when it is the smaller. For example, fitted 90dp on a 300dp stage gives 116dp, and
        // fitted 200dp on a 180dp stage gives 180dp.
        val coverWidth = minOf(stageWidth, maxOf(fittedWidth, 116.dp))
        // The badge slot is 14dp wider than the fitted cover and never under 128dp, still capped
        // by the stage. For example, fitted 150dp gives 164dp, and fitted 100dp gives 128dp. The
        // pill placed at its bottom-end therefore sits a little past the cover's right edge.
        val cutoutBadgeSlotWidth = minOf(
            stageWidth,
            maxOf(
                fittedWidth + 14.dp,
                128.dp,
            ),
        )
        // The image view is used when either an original or a cutout file name is non-blank.
        // Otherwise the placeholder card is drawn.
        val showImageStage = coverDraft.originalFileName.isNotBlank() || !coverDraft.cutoutFileName.isNullOrBlank()
        // The cutout pill appears when the view model reports cutout support, or when a debug demo
        // mode is set and demo support is available.
        val canCutoutForThis = viewModel.isCutoutAvailable() ||
            (debugDemoMode != null && QuickMotionDemoSupport.isDebugDemoAvailable)

        // The stage has a fixed height and content centered on both axes. The badge and pill boxes
        // below are also centered, so their edges follow the cover's edges.
        Box(
            modifier = Modifier
                .width(stageWidth)
                .height(quickStageHeight)
                .onSizeChanged { size ->
                    if (size.width > 0 && size.height > 0) {
                        // Only positive sizes are stored, so a zero-sized measure pass cannot
                        // replace the last real stage size. The cutout handler receives this size.
                        quickCoverStageSizePx.value = size
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            if (showImageStage) {
                // A blank original name yields a null file. The cutout file is resolved whenever a
                // name exists, even if the draft currently shows the original.
                val file = coverDraft.originalFileName.takeIf { it.isNotBlank() }?.let { viewModel.resolvePhotoFile(it) }
                val cutoutFile = coverDraft.cutoutFileName?.let { viewModel.resolvePhotoFile(it) }
                // The lifted cutout is shown only when the draft is flagged as cutout and also has
                // a non-blank cutout name.
                val hasCutout = coverDraft.isCutout && !coverDraft.cutoutFileName.isNullOrBlank()
                // Keying by draft id gives a new cover its own fresh state inside CutoutLiftStage
                // instead of reusing the previous photo's state.
                key(coverDraft.id) {
                    CutoutLiftStage(
                        file,
                        cutoutFile,
                        null,
                        coverDraft.cutoutNormalizedBounds,
                        hasCutout,
                        10.dp,
                        16.dp,
                        animationsEnabled,
                        true,
                        shouldShowCompactCoverShimmer,
                        Modifier.fillMaxSize(),
                    )
                }
            } else {
                // The placeholder is a fixed 116 by 146 dp card. It matches the 116dp minimum
                // cover width and carries the same shimmer flag as the image view.
                Box(
                    modifier = Modifier
                        .size(116.dp, 146.dp)
                        .shadow(
                            elevation = 4.dp,
                            shape = RoundedCornerShape(14.dp),
                            ambientColor = colors.softShadow,
                            spotColor = colors.softShadow,
                        )
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.card.copy(alpha = 0.75f))
                        .border(0.5.dp, colors.line.copy(alpha = 0.45f), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The shimmer is drawn first, so the photo icon stays on top of it.
                    JournalShimmerOverlay(
                        shouldShowCompactCoverShimmer,
                        animationsEnabled,
                        Modifier.fillMaxSize(),
                    )
                    Icon(
                        imageVector = Icons.Outlined.Photo,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colors.inkFaint.copy(alpha = 0.45f),
                    )
                }
            }
            // The count badge is shown only with two or more drafts. Its box has the cover's width
            // and is centered like the cover, so top-start lands on the cover's top-left corner.
            if (draftPhotos.size > 1) {
                Box(
                    modifier = Modifier
                        .width(coverWidth)
                        .height(quickStageHeight),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The format string gets the total draft count as its only argument.
                    Text(
                        text = stringResource(R.string.photo_index_fmt, draftPhotos.size),
                        style = typography.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                        color = Color.White,
                        modifier = Modifier
                            .padding(6.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.52f))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
            // The pill needs a visible image and a working cutout path. With neither an original
            // nor a cutout file, nothing can be cut.
            if (showImageStage && canCutoutForThis) {
                // This is false only while this draft is busy and its cutout file name is still
                // null. Only then does the icon slot show a spinner.
                val cutoutReady = coverDraft.cutoutFileName != null || !isCuttingThis
                val noCutoutFile = coverDraft.cutoutFileName.isNullOrBlank()
                // The draft counts as selected only when the cutout flag is on and a non-blank
                // cutout name exists.
                val isSelected = !noCutoutFile && coverDraft.isCutout
                // The accent style needs both selection and the id being listed in the settled
                // badge ids. A selected draft that is not yet listed keeps the neutral card
                // colors.
                val settleCutoutBadge = isSelected && coverDraft.id in settledCutoutBadgeIds
                // Both pill colors animate over 260ms between the neutral card or ink colors and
                // the accent or on-accent colors, so a settle or unsettle fades instead of
                // jumping.
                val cutoutPillContainer by animateColorAsState(
                    targetValue = if (settleCutoutBadge) colors.accent else colors.card.copy(alpha = 0.94f),
                    animationSpec = tween(260),
                    label = "quickCutoutPillBg",
                )
                val cutoutPillContent by animateColorAsState(
                    targetValue = if (settleCutoutBadge) colors.onAccent else colors.ink,
                    animationSpec = tween(260),
                    label = "quickCutoutPillFg",
                )
                // The label is chosen in a fixed order. Settled shows the sticker label. A cutout
                // that exists but is not selected shows the original label. Every other case,
                // including selected but not settled, shows the make-sticker label.
                val cutoutLabelRes = when {
                    settleCutoutBadge -> R.string.label_sticker
                    // This case means the cutout file exists but the user is viewing the original
                    // photo.
                    !noCutoutFile && !coverDraft.isCutout -> R.string.label_original
                    else -> R.string.action_make_sticker
                }
                // This slot is wider than the cover, and bottom-end alignment pins the pill to its
                // lower right corner with a small inset.
                Box(
                    modifier = Modifier
                        .width(cutoutBadgeSlotWidth)
                        .height(quickStageHeight),
                    contentAlignment = Alignment.BottomEnd,
                ) {
                    // The shadow comes before clip and background so it is drawn outside the
                    // circular shape. The click is attached after the background, so the whole
                    // pill is the touch target.
                    Row(
                        modifier = Modifier
                            .padding(end = 4.dp, bottom = 6.dp)
                            .shadow(
                                elevation = 4.dp,
                                shape = CircleShape,
                                ambientColor = colors.softShadow,
                                spotColor = colors.softShadow,
                            )
                            .clip(CircleShape)
                            .background(cutoutPillContainer)
                            .clickable(enabled = !isCuttingThis) {
                                // Taps are ignored while this draft is busy, so a second cutout
                                // cannot start on the same photo. The handler receives all the
                                // shared state and jobs plus this cover draft and does the actual
                                // work.
                                handleCutoutAction(
                                    triggerHaptic,
                                    manuallyCutoutToggledIds,
                                    pendingAutoCutoutIds,
                                    draftPhotos,
                                    scope,
                                    settledCutoutBadgeIds,
                                    saving,
                                    activeAutoCutoutId,
                                    serialAutoCutoutJob,
                                    viewModel,
                                    density,
                                    presentedInSheet,
                                    entryId,
                                    sessionCompact,
                                    quickCoverStageSizePx,
                                    accentArgb,
                                    borderArgb,
                                    shadowArgb,
                                    isDark,
                                    animationsEnabled,
                                    cutoutBadgeJob,
                                    manuallyPickedStyle,
                                    displayStyle,
                                    cuttingDraftId,
                                    context,
                                    debugDemoMode,
                                    precomputedDemoCutout,
                                    manualCutoutJob,
                                    coverDraft,
                                )
                            }
                            .padding(horizontal = 11.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier.size(14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon cases follow the label order, with one extra step before
                            // the default: the spinner takes priority while the cutout is not
                            // ready.
                            when {
                                settleCutoutBadge -> Icon(
                                    imageVector = Icons.Outlined.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = cutoutPillContent,
                                )
                                !noCutoutFile && !coverDraft.isCutout -> Icon(
                                    imageVector = Icons.Outlined.Photo,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = cutoutPillContent,
                                )
                                // The spinner uses the accent color directly, not the animated
                                // content color, and is drawn slightly smaller than the icons.
                                !cutoutReady -> CircularProgressIndicator(
                                    modifier = Modifier.size(12.dp),
                                    color = colors.accent,
                                    strokeWidth = 1.6.dp,
                                )
                                else -> Icon(
                                    imageVector = Icons.Outlined.AutoAwesome,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = cutoutPillContent,
                                )
                            }
                        }
                        // The label never wraps and stays on one line, so the pill keeps a
                        // single-row height whatever the text length.
                        Text(
                            stringResource(cutoutLabelRes),
                            style = typography.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                            color = cutoutPillContent,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
