/*
 * Composables for the photo workbench, plus plain functions that edit the draft list behind it.
 * The composables only draw the state they are given and report taps through callbacks. The four
 * mutators (setAsCover, toggleArchivedAt, moveDraftBy, removeDraftAt) change the shared
 * SnapshotStateList of drafts and the MutableIntState holding the current index, so the stage, the
 * strip and the current-photo card all recompose from that one list. Each mutator returns before
 * the haptic and before any change when its index is outside the list. Each writes the current
 * index only after changing the list, so the index points at the moved or surviving photo.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.ui.components.EntryDisplayCard
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File

/**
 * The workbench's stage. SINGLE shows [draft] on its cover stage ([coverStage], with the cut-out
 * pill); CARD shows the entry as it will be saved, [previewEntry], its photos resolved through
 * [resolvePhoto]. Below it: the card preview switch (with more than one visible photo), the crop
 * entry ([onOpenFullscreen]) and, in CARD mode where the pill isn't shown, the cut-out switch
 * ([onToggleCutout]). [showPendingChip] marks a cut-out running on the draft; while a manual
 * cut-out runs ([compactStrip]) the strip keeps only the preview switch.
 */
@Composable
internal fun WorkbenchPreviewStage(
    previewMode: PhotoPreviewMode,
    draft: DraftPhoto?,
    currentIndex: Int,
    coverIndex: Int,
    photoCount: Int,
    visiblePhotoCount: Int,
    previewEntry: EntryWithPhotos,
    showPendingChip: Boolean,
    compactStrip: Boolean,
    resolvePhoto: (String) -> File?,
    onToggleMode: () -> Unit,
    onOpenFullscreen: () -> Unit,
    coverStage: (DraftPhoto) -> CoverDraftStage,
    onToggleCutout: () -> Unit,
) {
    // Card mode needs at least one visible photo: with zero visible photos the stage shows the
    // draft's cover stage even when previewMode is CARD, and the cut-out pill below stays hidden.
    val card = previewMode == PhotoPreviewMode.CARD && visiblePhotoCount > 0
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // BoxWithConstraints supplies maxWidth, which sizes both the card preview and the cover
        // stage.
        BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (card) {
                // Tapping the card calls onToggleMode, the same callback the card preview pill
                // uses.
                EntryDisplayCard(
                    item = previewEntry,
                    resolvePhoto = resolvePhoto,
                    seed = 0,
                    fixedPhotoAspectRatio = 1f,
                    isHero = false,
                    isAlbumTile = false,
                    onClick = onToggleMode,
                    modifier = Modifier.width(maxWidth * 0.62f),
                )
            } else if (draft != null) {
                // The stage returned for the draft is called with maxWidth as both of its
                // arguments.
                coverStage(draft)(maxWidth, maxWidth)
            }
            // Box children stack, so these chips overlay the stage's top-right corner whichever
            // branch drew it.
            Row(Modifier.align(Alignment.TopEnd), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The cover chip needs single mode, more than one photo, and the shown photo being
                // the cover. For example, 3 photos with currentIndex 0 and coverIndex 0 show it;
                // with a single photo it never appears.
                if (!card && photoCount > 1 && currentIndex == coverIndex) {
                    StageChip(stringResource(R.string.label_cover_photo))
                }
                // The pending chip ignores the mode and shows in both single and card previews.
                if (showPendingChip) StageChip(stringResource(R.string.importing))
            }
        }
        // A row of pills under the stage; each pill below has its own condition.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The preview switch needs two or more visible photos, and it shows as selected while
            // previewMode is CARD.
            if (visiblePhotoCount > 1) {
                ChoicePill(stringResource(R.string.label_card_preview), previewMode == PhotoPreviewMode.CARD, onToggleMode)
            }
            // compactStrip hides both the crop and cut-out pills, and a null draft hides them too,
            // since both act on that draft.
            if (!compactStrip && draft != null) {
                ChoicePill(stringResource(R.string.action_manual_crop), false, onOpenFullscreen)
                // The label follows draft.isCutout: a cut-out draft offers its original, any other
                // draft offers making a sticker, and both labels call onToggleCutout.
                if (card) {
                    ChoicePill(
                        stringResource(if (draft.isCutout) R.string.label_original else R.string.action_make_sticker),
                        false,
                        onToggleCutout,
                    )
                }
            }
        }
    }
}

/**
 * A caption chip drawn over the preview stage.
 */
@Composable
private fun StageChip(label: String) {
    val colors = ZhengdianTheme.colors
    // Modifier order matters here: the first padding is the chip's margin from the stage edge,
    // clip and background paint only the area inside it, and the last padding is the space around
    // the text.
    Text(
        label,
        style = ZhengdianTheme.typography.caption,
        color = colors.ink,
        modifier = Modifier
            .padding(6.dp)
            .clip(CircleShape)
            .background(colors.card.copy(alpha = 0.9f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/** The workbench with no photo yet: a drop zone that asks for photos ([onPick]). */
@Composable
internal fun EmptyPhotoWorkbenchCard(enabled: Boolean, onPick: () -> Unit) {
    val colors = ZhengdianTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // When enabled is false the card is still drawn but clickable ignores taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp)
            .clip(shape)
            .background(colors.cell)
            .border(1.dp, colors.line, shape)
            .clickable(enabled = enabled, onClick = onPick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the text below already names the action.
        Icon(Icons.Outlined.AddPhotoAlternate, contentDescription = null, tint = colors.inkDim, modifier = Modifier.size(28.dp))
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.action_add_photos), style = ZhengdianTheme.typography.caption, color = colors.inkDim)
    }
}

/**
 * The drafts as thumbnails, resolved through [resolvePhoto]: a tap shows one ([onSelectPreview]),
 * the current one's cross removes it ([onRemove]), the last tile adds photos
 * ([onOpenQuickPicker]). Archived photos are dimmed; the cover is marked.
 */
@Composable
internal fun PhotoThumbStrip(
    drafts: List<DraftPhoto>,
    currentIndex: Int,
    coverIndex: Int,
    resolvePhoto: (String) -> File?,
    onSelectPreview: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onOpenQuickPicker: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val shape = RoundedCornerShape(10.dp)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tiles are keyed by draft.id, so after a move or removal each tile's state stays with its
        // draft rather than its position. LazyRow rejects duplicate keys, so ids must be unique in
        // the list.
        itemsIndexed(drafts, key = { _, draft -> draft.id }) { index, draft ->
            Box(Modifier.size(60.dp)) {
                // The tile shows displayFileName. Because alpha comes before clip and border,
                // dimming an archived photo fades its border too; the current tile gets a 2dp
                // accent border and the others a thin line.
                AsyncImage(
                    model = resolvePhoto(draft.displayFileName),
                    contentDescription = draft.name.ifBlank { null },
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(60.dp)
                        .alpha(if (draft.archived) 0.4f else 1f)
                        .clip(shape)
                        .background(colors.cell)
                        .border(if (index == currentIndex) 2.dp else 0.5.dp, if (index == currentIndex) colors.accent else colors.line, shape)
                        .clickable { onSelectPreview(index) },
                )
                // The cover badge compares positions, so it follows whatever index the caller
                // passes as coverIndex.
                if (index == coverIndex) {
                    Text(
                        stringResource(R.string.style_cover),
                        style = ZhengdianTheme.typography.caption,
                        color = colors.onAccent,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(3.dp)
                            .clip(CircleShape)
                            .background(colors.accent)
                            .padding(horizontal = 5.dp),
                    )
                }
                // The remove cross appears only on the current tile, so the first tap on a tile
                // selects it and only a tap on its cross removes it. pointerInput is keyed on
                // index, so the tap handler restarts with the new index when a move shifts the
                // tile.
                if (index == currentIndex) {
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = stringResource(R.string.action_remove),
                        tint = colors.onAccent,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(3.dp)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(colors.ink.copy(alpha = 0.6f))
                            .pointerInput(index) { detectTapToRemove(index, onRemove) },
                    )
                }
            }
        }
        // The add tile uses a fixed string key, which must never equal a draft id.
        item(key = "quick_picker") {
            Box(
                Modifier
                    .size(60.dp)
                    .clip(shape)
                    .background(colors.cell)
                    .clickable(onClick = onOpenQuickPicker),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.action_add_photos), tint = colors.inkDim)
            }
        }
    }
}

/**
 * The current photo of several: its place, cover mark or cover action, dish name, category, the
 * moves, archiving (hidden for the last visible photo) and the cut-out's crop entry.
 */
@Composable
internal fun MultiPhotoCurrentCard(
    currentIndex: Int,
    totalCount: Int,
    draft: DraftPhoto,
    showCoverChip: Boolean,
    showArchiveButton: Boolean,
    showCropButton: Boolean,
    onSelectCategory: (FoodCategory) -> Unit,
    onCrop: () -> Unit,
    onCaptionChange: (String) -> Unit,
    onSetAsCover: () -> Unit,
    onArchive: () -> Unit,
    onMoveLeft: () -> Unit,
    onMoveRight: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.card)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The position is shown 1-based: currentIndex 0 with totalCount 3 formats position 1,
            // followed by " / 3".
            Text(
                "${stringResource(R.string.photo_index_fmt, currentIndex + 1)} / $totalCount",
                style = typography.caption,
                color = colors.inkDim,
            )
            // The cover shows a selected pill whose tap does nothing. An archived photo that isn't
            // the cover shows neither pill.
            if (showCoverChip) {
                ChoicePill(stringResource(R.string.label_cover_photo), true) {}
            } else if (!draft.archived) {
                ChoicePill(stringResource(R.string.action_set_cover), false, onSetAsCover)
            }
            // The weighted spacer pushes the move arrows to the end of the row.
            Spacer(Modifier.weight(1f))
            // The left arrow is disabled at the first place and the right arrow at the last,
            // matching the range check in moveDraftBy.
            IconButton(onClick = onMoveLeft, enabled = currentIndex > 0) {
                Icon(Icons.Outlined.ChevronLeft, contentDescription = stringResource(R.string.action_move_earlier))
            }
            IconButton(onClick = onMoveRight, enabled = currentIndex < totalCount - 1) {
                Icon(Icons.Outlined.ChevronRight, contentDescription = stringResource(R.string.action_move_later))
            }
        }
        // Editing the field reports each new text through onCaptionChange; the hint decoration
        // wraps the inner field.
        BasicTextField(
            value = draft.name,
            onValueChange = onCaptionChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = typography.body.copy(color = colors.ink),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner -> MultiPhotoNameHint(draft, typography, colors, inner) },
        )
        CategoryPillRow(selected = draft.category, onSelected = onSelectCategory)
        // The row is left out entirely when neither button shows, so the column's 10dp spacing
        // leaves no empty gap.
        if (showArchiveButton || showCropButton) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (showArchiveButton) {
                    // The archive pill shows as selected while the photo is archived, and its
                    // label switches to restore.
                    ChoicePill(
                        stringResource(if (draft.archived) R.string.action_restore_photo else R.string.action_archive_photo),
                        draft.archived,
                        onArchive,
                    )
                }
                if (showCropButton) ChoicePill(stringResource(R.string.action_manual_crop), false, onCrop)
            }
        }
    }
}

/** Makes the photo at [index] the cover: it moves to the front, shown again if archived. */
internal fun setAsCover(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    triggerHaptic: () -> Unit,
    currentIndexState: MutableIntState,
    index: Int,
) {
    val draft = draftPhotos.getOrNull(index) ?: return
    triggerHaptic()
    // Removing the photo and inserting it at 0 shifts the earlier photos right by one: [A, B, C]
    // with index 2 becomes [C, A, B].
    draftPhotos.removeAt(index)
    draftPhotos.add(0, draft.copy(archived = false))
    // The moved photo is now at 0, so the current index follows it.
    currentIndexState.intValue = 0
}

/** Archives the photo at [index], or shows it again; the last visible photo ([drafts]) stays. */
internal fun toggleArchivedAt(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    drafts: List<DraftPhoto>,
    triggerHaptic: () -> Unit,
    index: Int,
) {
    val draft = draftPhotos.getOrNull(index) ?: return
    // Archiving is refused when one or no photos remain in drafts, but restoring an archived photo
    // is always allowed. For example, with drafts of size 1, archiving the visible photo does
    // nothing.
    if (!draft.archived && drafts.size <= 1) return
    triggerHaptic()
    // The photo is replaced in place by a copy, which changes the list and triggers recomposition.
    draftPhotos[index] = draft.copy(archived = !draft.archived)
}

/** Moves the photo at [index] by [delta] places, staying the current photo. */
internal fun moveDraftBy(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    triggerHaptic: () -> Unit,
    currentIndexState: MutableIntState,
    index: Int,
    delta: Int,
) {
    val target = index + delta
    // Both the source and the target must lie in the list. For example, index 0 with delta -1
    // gives target -1 and nothing happens.
    if (index !in draftPhotos.indices || target !in draftPhotos.indices) return
    triggerHaptic()
    // add runs on the list already shortened by removeAt, which still gives the right place both
    // ways: [A, B, C] with index 0 and delta +1 becomes [B, C], then [B, A, C]. Index 0 with delta
    // 2 becomes [B, C, A].
    draftPhotos.add(target, draftPhotos.removeAt(index))
    currentIndexState.intValue = target
}

/**
 * Removes the photo at [index] (not while saving) with what the form remembers of it; the current
 * index follows, and one photo left is shown alone.
 */
internal fun removeDraftAt(
    draftPhotos: SnapshotStateList<DraftPhoto>,
    triggerHaptic: () -> Unit,
    manuallyCutoutToggledIds: MutableSet<String>,
    manuallyCategorizedIds: MutableSet<String>,
    pendingAutoCutoutIds: ArrayDeque<String>,
    savingState: MutableState<Boolean>,
    currentIndexState: MutableIntState,
    previewModeState: MutableState<PhotoPreviewMode>,
    index: Int,
) {
    // No removal while saving, so the list doesn't change during a save.
    if (savingState.value) return
    val draft = draftPhotos.getOrNull(index) ?: return
    triggerHaptic()
    draftPhotos.removeAt(index)
    // The id is also dropped from the remembered sets and from the pending cut-out queue;
    // ArrayDeque.remove drops only its first occurrence.
    manuallyCutoutToggledIds.remove(draft.id)
    manuallyCategorizedIds.remove(draft.id)
    pendingAutoCutoutIds.remove(draft.id)
    val current = currentIndexState.intValue
    // A current index after the removed one shifts back by one: [A, B, C, D] with current 3,
    // removing index 1, gives current 2, still D. When the removed photo was current, the index
    // stays and shows the next photo, clamped to the last one.
    currentIndexState.intValue = (if (current > index) current - 1 else current)
        .coerceIn(0, (draftPhotos.size - 1).coerceAtLeast(0))
    // With fewer than two photos left, the preview returns to single mode.
    if (draftPhotos.size < 2) previewModeState.value = PhotoPreviewMode.SINGLE
}
