/*
 * Renders the body of an entry's detail screen from an observed EntryWithPhotos. When the entry is
 * null it shows a centred empty message; otherwise it shows a lazy list with a photo gallery and
 * title, a card of metadata rows and, for valid coordinates, a map snapshot. The caller owns the
 * shared state. On every composition invoke reads entryState and showShareSheet and writes the
 * pager's clamped page into currentGalleryPage, so the share sheet opens on the photo being
 * viewed. MetadataRowsContent receives values already derived in invoke, such as the formatted
 * date and pickup summary. It emits a row only for fields that have content, and its pickup row
 * can open the sticker photo in the fullscreen viewer.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CoordTransform
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.DetailMapSnapshotCard
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.io.File
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 条目详情页的主体内容：空状态、图库与标题、元数据行、地图快照以及分享面板。
 */
internal class EntryDetailContent(
    private val currentLocale: Locale?,
    private val colors: ZhengdianColors,
    private val viewModel: ZhengdianViewModel,
    private val fallbackTitle: String,
    private val triggerHaptic: () -> Unit,
    private val fullscreenViewer: FullscreenViewerController,
    private val typography: ShikeTypography,
    private val stickerPhotoLabel: String,
    private val entryState: State<EntryWithPhotos?>,
    private val currentGalleryPage: MutableIntState,
    private val showShareSheet: MutableState<Boolean>,
) {
    /**
     * Called like a function with the scaffold's inner padding; both the empty-state box and the
     * list are padded by it.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Read into a local so the null check below smart-casts it for the rest of the function.
        val entry = entryState.value
        // With no entry, only the empty message is emitted and the function returns, so no pager,
        // list or share sheet is created.
        if (entry == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.empty_no_entries),
                    style = typography.body,
                    color = colors.inkDim,
                )
            }
            return
        }
        // Cached until entry compares unequal, so a recomposition does not sort the photos again.
        val sortedPhotos = remember(entry) { entry.sortedPhotos }
        // The pager always has at least one page: with zero photos pageCount is 1, so the gallery
        // still has a page to lay out.
        val pagerState =
            androidx.compose.foundation.pager.rememberPagerState(pageCount = { sortedPhotos.size.coerceAtLeast(1) })
        // Clamped to valid photo indices: with 3 photos the range is 0..2, and with none it is
        // 0..0. Readers of currentGalleryPage therefore never get an index past the list.
        currentGalleryPage.intValue =
            pagerState.currentPage.coerceIn(0, (sortedPhotos.size - 1).coerceAtLeast(0))

        // Recomputed only when the timestamp or the locale changes.
        val formattedDateTime =
            remember(entry.entry.datetime, currentLocale) {
                DetailPhotoLayoutMath.formatDetailDateTime(entry.entry.datetime, currentLocale!!)
            }
        // Resolved and checked for existence once per sticker file name; a name that resolves to
        // no existing file gives null, and the pickup row then gets no click action.
        val pickupStickerFile =
            remember(entry.entry.pickupStickerFile) {
                viewModel.resolvePhotoFile(entry.entry.pickupStickerFile)?.takeIf { it.exists() }
            }
        // These labels are looked up outside remember because stringResource is composable; the
        // resolved strings then serve as keys for the cached summary.
        val pickupBrandLabel = entry.pickupBrandValue?.let { stringResource(it.labelRes) }
        val pickupModeLabel = entry.pickupModeValue?.let { stringResource(it.labelRes) }
        val pickupSummaryText =
            remember(entry.entry.pickupCode, pickupBrandLabel, pickupModeLabel, entry.entry.pickupSpec) {
                DetailPhotoLayoutMath.buildPickupSummaryText(
                    entry.entry.pickupCode,
                    pickupBrandLabel,
                    pickupModeLabel,
                    entry.entry.pickupSpec,
                )
            }
        // The pickup row shows if either the code is non-blank or the sticker file exists, so a
        // sticker with a blank code still produces the row.
        val hasPickupInfo = !entry.entry.pickupCode.isNullOrBlank() || pickupStickerFile != null

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Stable keys let the lazy list keep each item's identity across recompositions.
            item(key = "gallery_and_title") {
                with(EntryDetailPhotosItem(
                    photos = sortedPhotos,
                    viewModel = viewModel,
                    entry = entry,
                    fallbackTitle = fallbackTitle,
                    triggerHaptic = triggerHaptic,
                    fullscreenViewer = fullscreenViewer,
                    typography = typography,
                    colors = colors,
                    pagerState = pagerState,
                )) { Content() }
            }
            item(key = "metadata_rows") {
                MetadataRowsContent(
                    entry = entry,
                    colors = colors,
                    hasPickupInfo = hasPickupInfo,
                    formattedDateTime = formattedDateTime,
                    pickupSummaryText = pickupSummaryText,
                    stickerPhotoLabel = stickerPhotoLabel,
                    pickupStickerFile = pickupStickerFile,
                    triggerHaptic = triggerHaptic,
                    fullscreenViewer = fullscreenViewer,
                )
            }
            val latitude = entry.entry.latitude
            val longitude = entry.entry.longitude
            // Only a pair accepted by CoordTransform.isValidCoordinate adds the map item, so the
            // list holds two or three items.
            if (CoordTransform.isValidCoordinate(latitude, longitude)) {
                item(key = "detail_map_snapshot") {
                    DetailMapSnapshotCard(
                        latitude = latitude!!,
                        longitude = longitude!!,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // The sheet is emitted after the list, outside it, and only while showShareSheet is true.
        if (showShareSheet.value) {
            // Opens on the page the gallery currently shows, as clamped above.
            val initialPage = currentGalleryPage.intValue
            // Remembered per viewModel so the sheet receives the same function reference across
            // recompositions.
            val resolve = remember(viewModel) { viewModel::resolvePhotoFile }
            // Remembered once; closing only clears the shared flag, which drops this branch on the
            // next composition.
            val dismiss = remember { { showShareSheet.value = false } }
            ShareCardSheet(
                entryWithPhotos = entry,
                initialPage = initialPage,
                resolvePhotoFile = resolve,
                onDismiss = dismiss,
            )
        }
    }
}

/**
 * 详情页的信息行：店铺、城市、时间、品类、取餐码（带杯贴缩略图）与备注。空白的字段不出行。
 */
@Composable
private fun MetadataRowsContent(
    entry: EntryWithPhotos,
    colors: ZhengdianColors,
    hasPickupInfo: Boolean,
    formattedDateTime: String,
    pickupSummaryText: String?,
    stickerPhotoLabel: String,
    pickupStickerFile: File?,
    triggerHaptic: () -> Unit,
    fullscreenViewer: FullscreenViewerController,
) {
    // Categories come from the photos, in photo order, each once.
    val categoryLabels = entry.sortedPhotos.mapNotNull { it.foodCategory }.distinct()
        .map { stringResource(it.labelRes) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(14.dp)),
    ) {
        // Store, city and note are trimmed and skipped when empty, so whitespace-only values
        // produce no row.
        entry.entry.store?.trim()?.takeIf { it.isNotEmpty() }?.let {
            DetailInfoRow(vector = Icons.Outlined.Storefront, text = it)
        }
        entry.entry.city?.trim()?.takeIf { it.isNotEmpty() }?.let {
            DetailInfoRow(vector = Icons.Outlined.LocationOn, text = it)
        }
        // The date row is the only row emitted unconditionally.
        DetailInfoRow(vector = Icons.Outlined.CalendarToday, text = formattedDateTime, isDate = true)
        if (categoryLabels.isNotEmpty()) {
            // Labels are joined with the ideographic comma, e.g. categories A and B give "A、B".
            DetailInfoRow(vector = Icons.Outlined.Restaurant, text = categoryLabels.joinToString("、"))
        }
        if (hasPickupInfo) {
            // onClick is null without a sticker file; with one it fires the haptic and opens that
            // single file at index 0 in the fullscreen viewer, labelled with stickerPhotoLabel.
            PickupInfoRow(
                value = pickupSummaryText,
                placeholder = stringResource(R.string.tag_pickup_placeholder),
                stickerFile = pickupStickerFile,
                onClick = pickupStickerFile?.let { file ->
                    {
                        triggerHaptic()
                        fullscreenViewer.showPhotos(listOf(file), 0, listOf(stickerPhotoLabel))
                    }
                },
            )
        }
        entry.entry.note?.trim()?.takeIf { it.isNotEmpty() }?.let {
            DetailInfoRow(vector = Icons.Outlined.Notes, text = it, isNote = true)
        }
    }
}
