/*
 * Renders the body of a memory story sheet from one MemorySlice, choosing a layout by the slice's
 * subtype. A monthly recap gets a sticker stage of its preview photos, a headline, a meal count
 * and a pill button that fires the haptic callback and then opens that month's recap. Every other
 * subtype is unwrapped to its entry, whose cover file is resolved through resolvePhoto and shown
 * as a sticker, a cropped photo or a placeholder icon. Below the cover come a caption that falls
 * back in stages and a line of date, store and city.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.domain.MemorySlice
import com.quaririo.zhengdian.ui.components.StickerImage
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.io.File
import java.time.YearMonth
import java.time.ZoneId

/** Memory story sheet body: a sticker stage for monthly recaps, otherwise the entry's cover, caption and details. */
@Composable
internal fun MemoryStorySheetBodyContent(
    slice: MemorySlice,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    fallbackTitle: String,
    zone: ZoneId,
    cities: CityDisplay?,
    resolvePhoto: (fileName: String?) -> File?,
    stickerOutline: Long,
    triggerHaptic: () -> Unit,
    onOpenMonthRecap: (YearMonth) -> Unit,
) {
    Column(Modifier.padding(14.dp)) {
        // MonthlyRecap is handled directly, and every other subtype shares the entry layout under
        // else.
        when (slice) {
            is MemorySlice.MonthlyRecap -> {
                // The fixed 150dp height gives StickerTrioStage, which is passed fillMaxSize, a
                // bounded area to fill.
                Box(
                    modifier =
                        Modifier.fillMaxWidth().height(150.dp).padding(top = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    StickerTrioStage(
                        slice.previewPhotos,
                        resolvePhoto,
                        Color.Transparent,
                        stickerOutline,
                        Modifier.fillMaxSize(),
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The top-store sentence is used only when a store name exists and it was visited
                // at least twice. A name with 1 visit, or a null name with 5 visits, both fall
                // through to the default meal-count sentence.
                Text(
                    if (slice.topStoreName != null && slice.topStoreVisits >= 2) {
                        stringResource(
                            R.string.harvest_memory_monthly_top_store_fmt,
                            slice.topStoreName,
                            slice.topStoreVisits,
                        )
                    } else {
                        stringResource(R.string.harvest_memory_monthly_default_fmt, slice.mealCount)
                    },
                    color = colors.ink,
                    style = typography.shikeNote.copy(fontSize = 15.5.sp, lineHeight = 22.sp),
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // mealCount is passed twice: the first picks the plural form and the second
                    // fills the format argument. The "tnum" feature asks for tabular figures so
                    // the digits keep equal widths.
                    Text(
                        pluralStringResource(R.plurals.meals_count, slice.mealCount, slice.mealCount),
                        color = colors.inkDim,
                        style = typography.caption.copy(fontFeatureSettings = "tnum"),
                    )
                    // The modifier order matters here. clip comes before background so the tint
                    // fills the circle, and clickable comes before padding so the padded area is
                    // part of the touch target.
                    Row(
                        Modifier
                            .clip(CircleShape)
                            .background(colors.accent.copy(alpha = 0.14f))
                            .clickable(role = Role.Button) {
                                // The haptic fires before the navigation callback runs.
                                triggerHaptic()
                                onOpenMonthRecap(slice.yearMonth)
                            }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The description is null because the text beside the icon already labels
                        // the action.
                        Icon(
                            Icons.Outlined.PhotoLibrary,
                            null,
                            Modifier.size(14.dp),
                            tint = colors.accent,
                        )
                        Text(
                            stringResource(R.string.view_card),
                            color = colors.accent,
                            style = typography.caption.copy(fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
            else -> {
                // The inner when has no else, so it must cover every subtype. The MonthlyRecap
                // case cannot be reached here because the outer when handles it first, and error
                // throws IllegalStateException if it ever is.
                val entry =
                    when (slice) {
                        is MemorySlice.OnThisDay -> slice.entry
                        is MemorySlice.FirstMeal -> slice.entry
                        is MemorySlice.RandomThrowback -> slice.entry
                        is MemorySlice.LastMonthToday -> slice.entry
                        is MemorySlice.MonthlyRecap -> error("unreachable")
                    }
                val cover = entry.coverPhoto
                // Keyed on the cover's file name, so resolvePhoto runs again only when that name
                // changes. A missing cover still calls resolvePhoto with null. The lambda is not a
                // key, so a new resolvePhoto passed with the same name reuses the cached file.
                val coverFile = remember(cover?.fileName) { resolvePhoto(cover?.fileName) }
                // With aspect ratio 1.6, a box 320dp wide is 200dp tall. The top padding is
                // applied inside that size.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(1.6f)
                            .padding(top = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The cutout check must come first, or every cutout would fall to the photo
                    // branch. A cover flagged as a cutout whose file did not resolve gets the
                    // placeholder icon.
                    when {
                            cover != null && cover.isCutout && coverFile != null ->
                                StickerImage(
                                    coverFile,
                                    null,
                                    Modifier.size(150.dp).rotate(-3f),
                                    2.dp,
                                    stickerOutline,
                                )
                            // Crop fills the whole box, and the image is clipped to 8dp rounded
                            // corners.
                            coverFile != null ->
                                AsyncImage(
                                    model = coverFile,
                                    contentDescription = null,
                                    modifier =
                                        Modifier.fillMaxSize().clip(
                                            RoundedCornerShape(8.dp),
                                        ),
                                    contentScale = ContentScale.Crop,
                                )
                            else ->
                                Icon(
                                    Icons.Outlined.Restaurant,
                                    null,
                                    Modifier.size(30.dp),
                                    tint = colors.inkFaint,
                                )
                        }
                }
                Spacer(Modifier.height(10.dp))
                // The caption uses the trimmed note when it is not blank, so a note of only spaces
                // counts as missing. Failing that, FirstMeal shows its fixed caption and every
                // other slice uses displayTitle with fallbackTitle.
                val captionLine =
                    entry.entry.note?.trim()?.takeIf { it.isNotEmpty() }
                        ?: if (slice is MemorySlice.FirstMeal) {
                            stringResource(R.string.harvest_memory_first_meal_caption)
                        } else {
                            entry.displayTitle(fallbackTitle)
                        }
                Text(
                    captionLine,
                    color = colors.ink,
                    style = typography.shikeNote.copy(fontSize = 15.5.sp, lineHeight = 22.sp),
                )
                Spacer(Modifier.height(5.dp))
                // listOfNotNull drops any part that is null, so the " · " separators appear only
                // between parts that are present. For example, a date and a city with no store
                // give "date · city". A blank store is trimmed and then dropped, and a null cities
                // skips the city label.
                Text(
                    listOfNotNull(
                        formatEntryDate(entry, zone),
                        entry.entry.store?.trim()?.takeIf { it.isNotEmpty() },
                        cities?.labelForEntry(entry.entry.id),
                    ).joinToString(" · "),
                    color = colors.inkDim,
                    style = typography.caption.copy(fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}
