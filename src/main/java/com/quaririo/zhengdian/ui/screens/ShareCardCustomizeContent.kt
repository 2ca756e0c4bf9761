/*
 * Builds the share card customize sheet in Compose. The AnimatedVisibilityScope entry point reads
 * hoisted MutableState holders and wraps each write in a remembered callback that triggers a
 * haptic. Theme, layout and photo writes are skipped when nothing would change, while the sticker
 * and note toggles always flip. It hands plain values and these callbacks to
 * ShareCardCustomizePanel, which stacks a fixed header over a scrolling column of theme picker,
 * layout and photo body, and QR options on CustomizeSheetSurface. The body draws a LazyRow of
 * PhotoTile thumbnails whose selection rule depends on the layout, and every change leaves through
 * the callbacks.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.ui.theme.ShikeSegmented
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.io.File
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState

/**
 * Body of the share card customize panel: layout picker and photo strip for
 * multi-photo shares, followed by the cup sticker and note toggles.
 */
@Composable
internal fun ShareCardCustomizeContent(
    isMultiPhoto: Boolean,
    layout: ShareCardLayout,
    activeSingleIndex: Int,
    allPhotos: List<PhotoEntity>,
    activePhotos: List<PhotoEntity>,
    initialPage: Int,
    resolvePhoto: (String) -> File,
    onPhotoClick: (PhotoEntity) -> Unit,
    hasCupSticker: Boolean,
    hasNote: Boolean,
    colors: ZhengdianColors,
    showSticker: Boolean,
    onToggleSticker: () -> Unit,
    showNote: Boolean,
    onToggleNote: () -> Unit,
    onLayoutChange: (ShareCardLayout) -> Unit,
    typography: ShikeTypography
) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // The layout picker and photo strip appear only for multi-photo shares; a single-photo
        // share shows just the toggles below.
        if (isMultiPhoto) {
            // activeSingleIndex is zero-based, hence the +1: in SINGLE with index 2 of 5 photos
            // the counter reads from (3, 5), while GRID with 2 active photos of 5 reads from (2,
            // 5).
            val ratioText = if (layout == ShareCardLayout.SINGLE) {
                stringResource(R.string.fmt_ratio, activeSingleIndex + 1, allPhotos.size)
            } else {
                stringResource(R.string.fmt_ratio, activePhotos.size, allPhotos.size)
            }
            // This phrase becomes the counter's accessibility description, so a screen reader
            // hears a sentence instead of the bare ratio.
            val labelText = if (layout == ShareCardLayout.SINGLE) {
                stringResource(R.string.photo_index_fmt, activeSingleIndex + 1)
            } else {
                stringResource(R.string.share_selected_count_fmt, activePhotos.size, allPhotos.size)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                val layoutOptions = listOf(
                    ShareCardLayout.SINGLE to stringResource(R.string.share_layout_single),
                    ShareCardLayout.GRID to stringResource(R.string.style_grid),
                    ShareCardLayout.STACK to stringResource(R.string.style_stack)
                )
                // Weight 1f lets the segmented control take the spare width while the counter
                // keeps its natural size.
                ShikeSegmented(layoutOptions, layout, onLayoutChange, Modifier.weight(1f), false)
                // No wrapping, one line and tabular figures ("tnum") keep the counter from
                // reflowing or shifting width as its digits change.
                Text(text = ratioText, modifier = Modifier.semantics {
                    this.contentDescription = labelText
                }, color = colors.inkDim, softWrap = false, maxLines = 1, style = typography.caption.copy(fontWeight = FontWeight.Medium, fontFeatureSettings = "tnum"))
            }
            // Clamps the starting item into the list, e.g. initialPage 7 with 5 photos starts at
            // index 4; rememberLazyListState uses this only on first composition.
            val state = rememberLazyListState(initialFirstVisibleItemIndex = initialPage.coerceIn(0, allPhotos.lastIndex))
            // The item lambda is remembered against its inputs, so the LazyRow keeps the same
            // content until the photos, selection, layout or either callback instance changes.
            LazyRow(modifier = Modifier.fillMaxWidth(), state = state, horizontalArrangement = Arrangement.spacedBy(8.dp), content = remember<LazyListScope.() -> Unit>(allPhotos, activePhotos, layout, resolvePhoto, onPhotoClick) {
                {
                    // Keying by photo.id keeps each tile's identity stable when selection or order
                    // changes.
                    itemsIndexed(allPhotos, { index, photo ->
                        photo.id
                    }) { index, photo ->
                        val isSelected = if (layout == ShareCardLayout.SINGLE) {
                            // In SINGLE only the first active photo counts as selected; an empty
                            // activePhotos marks no tile.
                            activePhotos.firstOrNull()?.id == photo.id
                        } else {
                            // In the collage layouts every active photo is marked, matched by id
                            // with a linear scan per tile.
                            activePhotos.any { p -> p.id == photo.id }
                        }
                        // A null fileName is resolved as an empty string.
                        val thumb = resolvePhoto(photo.fileName.orEmpty())
                        // The description carries the 1-based position, the total and the selected
                        // flag.
                        val photoContentDescription = stringResource(R.string.share_photo_item_desc, index + 1, allPhotos.size, isSelected)
                        Box {
                            // mergeDescendants folds the tile's children into one accessibility
                            // node that uses the description above.
                            PhotoTile(file = thumb, selected = isSelected, size = PhotoTileSize.SlimTile, onClick = { onPhotoClick(photo) }, shape = photoThumbnailTileShape, modifier = Modifier.semantics(
                                mergeDescendants = true,
                                properties = {
                                    this.contentDescription = photoContentDescription
                                }
                            ))
                        }
                    }
                }
            })
        }
        // A divider separates the photo section from the toggles only when both are present.
        if (isMultiPhoto && (hasCupSticker || hasNote)) {
            HorizontalDivider(thickness = 0.6.dp, color = colors.line.copy(alpha = 0.55f))
        }
        if (hasCupSticker) {
            ShareCustomizeToggleRow(label = stringResource(R.string.share_toggle_cup_sticker), checked = showSticker, onToggle = onToggleSticker)
        }
        // A second divider sits between the two toggles only when both exist.
        if (hasCupSticker && hasNote) {
            HorizontalDivider(thickness = 0.6.dp, color = colors.line.copy(alpha = 0.55f))
        }
        if (hasNote) {
            ShareCustomizeToggleRow(label = stringResource(R.string.label_notes), checked = showNote, onToggle = onToggleNote)
        }
    }
}

/** Sizes of a photo thumbnail tile. */
internal enum class PhotoTileSize(val width: Dp, val height: Dp) {
    /**
     * A 52×68 dp portrait thumbnail, the size used by the share photo strip.
     */
    SlimTile(52.dp, 68.dp),
}

/**
 * Shared by the strip tiles so the clip and the border follow the same rounded outline.
 */
internal val photoThumbnailTileShape = RoundedCornerShape(8.dp)

/**
 * A photo thumbnail loaded from [file]; a selected tile gets an accent border and a check badge.
 */
@Composable
internal fun PhotoTile(
    file: File,
    selected: Boolean,
    size: PhotoTileSize,
    onClick: () -> Unit,
    shape: Shape,
    modifier: Modifier = Modifier,
) {
    // Colors come from the theme here, not from a parameter as in ShareCardCustomizeContent.
    val colors = ZhengdianTheme.colors
    // Clipping before background and clickable keeps the fill and touch feedback inside the
    // rounded shape; the border is thicker and accent-colored when selected (2 dp against 0.6 dp).
    Box(
        modifier = modifier
            .size(size.width, size.height)
            .clip(shape)
            .background(colors.cell)
            .border(if (selected) 2.dp else 0.6.dp, if (selected) colors.accent else colors.line, shape)
            .clickable(onClick = onClick),
    ) {
        // Coil loads the file asynchronously and crops it to fill the tile; no description here
        // because callers set one through semantics.
        AsyncImage(
            model = file,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Selected tiles get a 14 dp accent circle with a check in the top-end corner.
        if (selected) {
            Icon(
                Icons.Outlined.Check,
                contentDescription = null,
                tint = colors.onAccent,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(3.dp)
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(colors.accent),
            )
        }
    }
}

// 自定义面板内容
@Composable
fun AnimatedVisibilityScope.ShareCardCustomizeContent(
    cardThemeState: MutableState<ShareCardTheme>,
    triggerHaptic: () -> Unit,
    isMultiPhoto: Boolean,
    allPhotos: List<PhotoEntity>,
    activePhotos: List<PhotoEntity>,
    activeSingleIndex: Int,
    initialPage: Int,
    layoutState: MutableState<ShareCardLayout>,
    selectedSingleIdState: MutableState<String>,
    selectedCollageIdsState: MutableState<Set<String>>,
    resolvePhoto: (String) -> File?,
    hasCupSticker: Boolean,
    showStickerState: MutableState<Boolean>,
    hasNote: Boolean,
    showNoteState: MutableState<Boolean>,
    hasLocation: Boolean,
    effectiveQrMode: ShareQrMode,
    context: Context,
    preferredQrModeState: MutableState<ShareQrMode>,
    showingCustomizeSheetState: MutableState<Boolean>,
) {
    // Reading .value during composition makes this function recompose whenever the theme state
    // changes.
    val theme = cardThemeState.value
    // Re-picking the current theme does nothing; only a real change triggers the haptic and the
    // write.
    val onThemeChange = remember(cardThemeState, triggerHaptic) {
        { nextTheme: ShareCardTheme ->
            if (cardThemeState.value != nextTheme) {
                triggerHaptic()
                cardThemeState.value = nextTheme
            }
        }
    }
    // Same guard as the theme callback: no haptic or write when the layout is already selected.
    val layout = layoutState.value
    val onLayoutChange = remember(layoutState, triggerHaptic) {
        { nextLayout: ShareCardLayout ->
            if (layoutState.value != nextLayout) {
                triggerHaptic()
                layoutState.value = nextLayout
            }
        }
    }
    // In SINGLE, tapping the photo that is already selected is a no-op. Otherwise
    // ShareCardLayoutMath.toggleCollageSelection computes the next id set, and the haptic fires
    // only if that set differs from the current one.
    val onPhotoSelect = remember(layoutState, selectedSingleIdState, triggerHaptic, selectedCollageIdsState) {
        { photo: PhotoEntity ->
            if (layoutState.value == ShareCardLayout.SINGLE) {
                if (selectedSingleIdState.value != photo.id) {
                    selectedSingleIdState.value = photo.id
                    triggerHaptic()
                }
            } else {
                val nextSelection = ShareCardLayoutMath.toggleCollageSelection(
                    selectedCollageIdsState.value,
                    photo.id,
                )
                if (nextSelection != selectedCollageIdsState.value) {
                    selectedCollageIdsState.value = nextSelection
                    triggerHaptic()
                }
            }
        }
    }
    val showSticker = showStickerState.value
    // Sticker and note toggles have no guard: each tap triggers the haptic and flips the flag.
    val onToggleSticker = remember(triggerHaptic, showStickerState) {
        {
            triggerHaptic()
            showStickerState.value = !showStickerState.value
        }
    }
    val showNote = showNoteState.value
    val onToggleNote = remember(triggerHaptic, showNoteState) {
        {
            triggerHaptic()
            showNoteState.value = !showNoteState.value
        }
    }
    // The write happens when either the preferred or the effective mode differs from the tapped
    // one. For example, with preferred A and effective B, tapping A still stores A again and
    // passes it to savePreferredQrMode.
    val onQrModeChange = remember(effectiveQrMode, context, triggerHaptic) {
        { nextMode: ShareQrMode ->
            if (preferredQrModeState.value != nextMode || effectiveQrMode != nextMode) {
                preferredQrModeState.value = nextMode
                savePreferredQrMode(context, nextMode)
                triggerHaptic()
            }
        }
    }
    // Done triggers the haptic and then clears the flag that shows the sheet.
    val onCustomizeDismiss = remember(triggerHaptic) {
        {
            triggerHaptic()
            showingCustomizeSheetState.value = false
        }
    }

    // Only plain values and the remembered callbacks cross into the panel; it never sees the
    // MutableState holders.
    ShareCardCustomizePanel(
        theme = theme,
        onThemeChange = onThemeChange,
        isMultiPhoto = isMultiPhoto,
        allPhotos = allPhotos,
        activePhotos = activePhotos,
        activeSingleIndex = activeSingleIndex,
        initialPage = initialPage,
        layout = layout,
        onLayoutChange = onLayoutChange,
        onPhotoSelect = onPhotoSelect,
        resolvePhoto = resolvePhoto,
        hasCupSticker = hasCupSticker,
        showSticker = showSticker,
        onToggleSticker = onToggleSticker,
        hasNote = hasNote,
        showNote = showNote,
        onToggleNote = onToggleNote,
        hasLocation = hasLocation,
        qrMode = effectiveQrMode,
        onQrModeChange = onQrModeChange,
        onDismiss = onCustomizeDismiss,
    )
}

/** The bottom panel that holds the customize options, with a grab handle on top. */
@Composable
internal fun CustomizeSheetSurface(content: @Composable ColumnScope.() -> Unit) {
    val colors = ZhengdianTheme.colors
    // A Surface with only the top corners rounded, drawn over the content with a shadow and a thin
    // border.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            // Swallows taps so they don't reach the scrim behind the panel.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = colors.paper,
        shadowElevation = 14.dp,
        border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.65f)),
    ) {
        // Caps the panel at 580 dp tall and pads it above the navigation bar.
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = 580.dp).navigationBarsPadding()) {
            // Grab handle: a 36×4 dp pill, because RoundedCornerShape(50) rounds by 50 percent and
            // makes the ends fully round.
            Box(
                modifier = Modifier
                    .padding(top = 10.dp, bottom = 2.dp)
                    .align(Alignment.CenterHorizontally)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(50))
                    .background(colors.inkFaint.copy(alpha = 0.45f)),
            )
            // Caller content runs in this Column's scope, below the handle.
            content()
        }
    }
}

/** Day or night paper for the card. */
@Composable
internal fun ShareCardThemePicker(
    selected: ShareCardTheme,
    colors: ZhengdianColors,
    typography: ShikeTypography,
    onSelect: (ShareCardTheme) -> Unit,
) {
    // One segment per ShareCardTheme entry in declaration order, each labelled by its labelRes.
    ShikeSegmented(
        ShareCardTheme.entries.map { it to stringResource(it.labelRes) },
        selected,
        onSelect,
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

/**
 * The customize panel of the share sheet: theme, then layout, photos, sticker and note, then the
 * QR mode. Done closes it.
 */
@Composable
internal fun ShareCardCustomizePanel(
    theme: ShareCardTheme,
    onThemeChange: (ShareCardTheme) -> Unit,
    isMultiPhoto: Boolean,
    allPhotos: List<PhotoEntity>,
    activePhotos: List<PhotoEntity>,
    activeSingleIndex: Int,
    initialPage: Int,
    layout: ShareCardLayout,
    onLayoutChange: (ShareCardLayout) -> Unit,
    onPhotoSelect: (PhotoEntity) -> Unit,
    resolvePhoto: (String) -> File?,
    hasCupSticker: Boolean,
    showSticker: Boolean,
    onToggleSticker: () -> Unit,
    hasNote: Boolean,
    showNote: Boolean,
    onToggleNote: () -> Unit,
    hasLocation: Boolean,
    qrMode: ShareQrMode,
    onQrModeChange: (ShareQrMode) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    CustomizeSheetSurface {
        // The title is centered in the full-width Box while Done is pinned to the end, so the
        // title stays centered whatever the button's width.
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
            Text(
                stringResource(R.string.share_customize_title),
                modifier = Modifier.align(Alignment.Center),
                style = typography.sectionTitle,
                color = colors.ink,
            )
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterEnd)) {
                Text(stringResource(R.string.action_done), style = typography.body, color = colors.accent)
            }
        }
        HorizontalDivider(thickness = 0.6.dp, color = colors.line.copy(alpha = 0.65f))
        // Only the options scroll; the title row and divider above stay fixed.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
            ShareCardThemePicker(theme, colors, typography, onThemeChange)
            ShareCardCustomizeContent(
                isMultiPhoto = isMultiPhoto,
                layout = layout,
                activeSingleIndex = activeSingleIndex,
                allPhotos = allPhotos,
                activePhotos = activePhotos,
                initialPage = initialPage,
                resolvePhoto = { resolvePhoto(it) ?: File(it) },
                onPhotoClick = onPhotoSelect,
                hasCupSticker = hasCupSticker,
                hasNote = hasNote,
                colors = colors,
                showSticker = showSticker,
                onToggleSticker = onToggleSticker,
                showNote = showNote,
                onToggleNote = onToggleNote,
                onLayoutChange = onLayoutChange,
                typography = typography,
            )
            HorizontalDivider(thickness = 0.6.dp, color = colors.line.copy(alpha = 0.55f))
            // QR mode options come last, after their own divider.
            ShareQrOptionsContent(qrMode, onQrModeChange, hasLocation, colors)
        }
    }
}

