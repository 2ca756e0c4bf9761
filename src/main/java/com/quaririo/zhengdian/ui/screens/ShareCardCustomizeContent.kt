package com.quaririo.zhengdian.ui.screens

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
        if (isMultiPhoto) {
            // SINGLE shows a 1-based position, so activeSingleIndex 2 of 5 photos passes 3 and 5.
            // Other layouts pass the selected count instead.
            val ratioText = if (layout == ShareCardLayout.SINGLE) {
                stringResource(R.string.fmt_ratio, activeSingleIndex + 1, allPhotos.size)
            } else {
                stringResource(R.string.fmt_ratio, activePhotos.size, allPhotos.size)
            }
            // Screen readers get this spelled-out label in place of the bare ratio.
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
                ShikeSegmented(layoutOptions, layout, onLayoutChange, Modifier.weight(1f), false)
                // Tabular figures keep the ratio's width steady as counts change, and weight(1f)
                // on the segmented control leaves the text its natural width.
                Text(text = ratioText, modifier = Modifier.semantics {
                    this.contentDescription = labelText
                }, color = colors.inkDim, softWrap = false, maxLines = 1, style = typography.caption.copy(fontWeight = FontWeight.Medium, fontFeatureSettings = "tnum"))
            }
            // coerceIn keeps the start index valid, e.g. initialPage 7 with 5 photos starts at 4.
            // allPhotos must be non-empty here, because lastIndex is -1 on an empty list and
            // coerceIn throws on that range. The index is only read on first composition.
            val state = rememberLazyListState(initialFirstVisibleItemIndex = initialPage.coerceIn(0, allPhotos.lastIndex))
            // The content lambda is remembered on every value it captures, so LazyRow gets the
            // same instance until one of them changes. A new captured value must be added to these
            // keys or the row shows stale data.
            LazyRow(modifier = Modifier.fillMaxWidth(), state = state, horizontalArrangement = Arrangement.spacedBy(8.dp), content = remember<LazyListScope.() -> Unit>(allPhotos, activePhotos, layout, resolvePhoto, onPhotoClick) {
                {
                    // Keying by photo.id keeps item state tied to the photo when the list changes.
                    // Ids must be unique, since LazyRow rejects duplicate keys.
                    itemsIndexed(allPhotos, { index, photo ->
                        photo.id
                    }) { index, photo ->
                        val isSelected = if (layout == ShareCardLayout.SINGLE) {
                            // In SINGLE only the first active photo counts as selected, even if
                            // activePhotos holds more.
                            activePhotos.firstOrNull()?.id == photo.id
                        } else {
                            activePhotos.any { p -> p.id == photo.id }
                        }
                        val thumb = resolvePhoto(photo.photoPath)
                        val photoContentDescription = stringResource(R.string.share_photo_item_desc, index + 1, allPhotos.size, isSelected)
                        Box {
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
        // Dividers only separate sections that are actually shown.
        if (isMultiPhoto && (hasCupSticker || hasNote)) {
            HorizontalDivider(thickness = 0.6.dp, color = colors.line.copy(alpha = 0.55f))
        }
        if (hasCupSticker) {
            ShareCustomizeToggleRow(label = stringResource(R.string.share_toggle_cup_sticker), checked = showSticker, onToggle = onToggleSticker)
        }
        if (hasCupSticker && hasNote) {
            HorizontalDivider(thickness = 0.6.dp, color = colors.line.copy(alpha = 0.55f))
        }
        if (hasNote) {
            ShareCustomizeToggleRow(label = stringResource(R.string.label_notes), checked = showNote, onToggle = onToggleNote)
        }
    }
}
