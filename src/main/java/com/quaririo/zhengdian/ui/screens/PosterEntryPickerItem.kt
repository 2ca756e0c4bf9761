/*
 * Renders one selectable cell of a lazy grid for choosing which entries go into a collection
 * poster. The function returns a lambda that the grid calls with an index; it reads that entry,
 * works out whether its id is in selectedIds, and on tap sends a new id set through
 * onSelectionChange. It never changes selectedIds itself, so the caller must store the returned
 * set and recompose for the check mark to move. Thumbnails come only from bitmaps already decoded
 * into maps keyed by entry id: cup stickers for the cup wall scene and dish photos for every other
 * scene, with text or an icon when no bitmap is present. A title and a formatted date sit under
 * the thumbnail.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The grid index i is used directly as items[i], so it must lie within items' bounds or the lookup
 * throws.
 */
@Composable
internal fun PosterEntryPickerItem(
    items: List<EntryWithPhotos>,
    selectedIds: Set<String>,
    colors: ZhengdianColors,
    triggerHaptic: () -> Unit,
    onSelectionChange: (Set<String>) -> Unit,
    fallbackTitle: String,
    typography: ShikeTypography,
    zone: ZoneId,
    dateFmt: DateTimeFormatter,
    scene: CollectionPosterScene,
    decodedCupStickers: Map<String, PosterImage>,
    decodedDishByEntry: Map<String, CollectionPosterDecodedPhoto>,
): @Composable (LazyGridItemScope.(Int) -> Unit) = { i ->
    val ew = items[i]
    val selected = ew.entry.id in selectedIds
    val shape = RoundedCornerShape(12.dp)
    // 缓存 onClick lambda：依赖 selected + selectedIds 不变则复用
    val onClickToggle: () -> Unit = remember(selected, selectedIds, ew, triggerHaptic, onSelectionChange) {
        {
            // On each tap, the haptic callback runs first and the selection callback second.
            triggerHaptic()
            // Builds a new set instead of changing the old one: with selectedIds {a, b}, tapping
            // selected entry b sends {a}, and tapping unselected c sends {a, b, c}. The remember
            // keys include selected and selectedIds, so the cached lambda is rebuilt when they
            // change and does not toggle against an old set.
            onSelectionChange(if (selected) selectedIds - ew.entry.id else selectedIds + ew.entry.id)
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) colors.accent.copy(alpha = 0.08f) else colors.card)
            .border(
                width = if (selected) 1.5.dp else 0.8.dp,
                color = if (selected) colors.accent else colors.line,
                shape = shape,
            )
            .clickable(onClick = onClickToggle)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // A fixed 82dp thumbnail area; the selection badge further down is drawn on top of it at
        // the top-end corner.
        Box(
            Modifier
                .fillMaxWidth()
                .height(82.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.cell),
            contentAlignment = Alignment.Center,
        ) {
            // Only CUP_WALL reads the sticker map; every other scene reads the dish photo map.
            if (scene == CollectionPosterScene.CUP_WALL) {
                // A missing map entry and an entry without a bitmap both lead to the text
                // fallback.
                val stickerBitmap = decodedCupStickers[ew.entry.id]?.androidBitmap
                if (stickerBitmap != null) {
                    Image(
                        bitmap = stickerBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(4.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // A null or blank pickup code becomes an empty string, which selects the
                    // title-only branch below.
                    val pickupCode = ew.entry.pickupCode?.trim().orEmpty()
                    // The result may be null; under a pickup code the drink-name line is then left
                    // out, and without a code displayTitle is shown in its place.
                    val cupDrinkName = resolveCupDrinkName(ew, null)
                    Column(
                        modifier = Modifier.padding(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // When a code is present, it is the main line and the drink name is a
                        // smaller second line.
                        if (pickupCode.isNotEmpty()) {
                            // Adds a leading hash only when there isn't one, so "12" shows as
                            // "#12" and "#12" stays "#12".
                            Text(
                                text = if (pickupCode.startsWith("#")) pickupCode else "#$pickupCode",
                                color = colors.ink,
                                style = typography.mealTitle.copy(
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontFamily = FontFamily.Monospace,
                                ),
                                maxLines = 1,
                            )
                            if (cupDrinkName != null) {
                                Text(
                                    text = cupDrinkName,
                                    color = colors.inkDim,
                                    style = typography.caption.copy(fontSize = 9.sp),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        } else {
                            // With no pickup code, the name may take up to two lines before it is
                            // cut off with an ellipsis.
                            Text(
                                text = cupDrinkName ?: ew.displayTitle(fallbackTitle),
                                color = colors.ink,
                                style = typography.mealTitle.copy(fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            } else {
                // Looks up the dish photo for this entry; a null photo or a null image both fall
                // through to the placeholder icon.
                val photo = decodedDishByEntry[ew.entry.id]
                val dishBitmap = photo?.image?.androidBitmap
                if (dishBitmap != null) {
                    // Cutout images are fitted with padding so the whole shape is visible; other
                    // photos are cropped to fill the box.
                    val scale = if (photo.isCutout) ContentScale.Fit else ContentScale.Crop
                    Image(
                        bitmap = dishBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .then(if (photo.isCutout) Modifier.padding(6.dp) else Modifier),
                        contentScale = scale,
                    )
                } else {
                    // Placeholder shown when no decoded dish bitmap exists for this entry.
                    Icon(
                        Icons.Outlined.Restaurant,
                        null,
                        Modifier.size(22.dp),
                        tint = colors.inkFaint,
                    )
                }
            }
            // 选中态覆盖层：右上角
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Unselected cells show a translucent white ring with no backing. Selected cells
                // show an accent check over a circle in the card colour.
                Icon(
                    imageVector = if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                    contentDescription = null,
                    tint = if (selected) colors.accent else Color.White.copy(alpha = 0.88f),
                    modifier = Modifier
                        .size(18.dp)
                        .then(if (selected) Modifier.clip(CircleShape).background(colors.card) else Modifier),
                )
            }
        }
        // The title is shown in every scene, even when the cup wall text fallback above already
        // shows it.
        Text(
            text = ew.displayTitle(fallbackTitle),
            color = colors.ink,
            style = typography.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The entry datetime is read as epoch milliseconds, placed in the given zone and formatted
        // with the formatter supplied by the caller.
        val dateText = Instant.ofEpochMilli(ew.entry.datetime)
            .atZone(zone)
            .format(dateFmt)
        // The tnum font feature asks for tabular figures, so all digits take the same width.
        Text(
            text = dateText,
            color = colors.inkDim,
            style = typography.caption.copy(fontSize = 9.sp, fontFeatureSettings = "tnum"),
            maxLines = 1,
        )
    }
}
