/*
 * Draws one tappable card in a lazy list for the entry at a given index, with an optional cover
 * thumbnail, a one-line title, a one-line store-and-date caption and a trailing arrow. A tap plays
 * the haptic callback and then passes the entry to the click handler.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.time.ZoneId

/** One row of the memory story list: optional cover, title, store and date. */
@Composable
internal fun LazyItemScope.MemoryStorySheetBodyItem(
    items: List<EntryWithPhotos>,
    colors: ZhengdianColors,
    triggerHaptic: () -> Unit,
    onEntryClick: (EntryWithPhotos) -> Unit,
    resolvePhoto: (PhotoEntity) -> Any?,
    fallbackTitle: String,
    typography: ShikeTypography,
    zone: ZoneId,
    index: Int,
) {
    // The index must lie within items; an out-of-range index throws.
    val entryWithPhotos = items[index]
    // Keyed on the three inputs, so the same lambda is reused across recompositions until one of
    // them changes. The haptic runs before the click callback.
    val onClick = remember(triggerHaptic, onEntryClick, entryWithPhotos) {
        {
            triggerHaptic()
            onEntryClick(entryWithPhotos)
        }
    }
    // The clip comes before the background and clickable, so the fill and the press ripple stay
    // inside the rounded corners. The padding comes after clickable, so the padded area is part of
    // the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(colors.card)
            .border(0.6.dp, colors.line.copy(alpha = 0.72f), RoundedCornerShape(13.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // When there is no cover photo, no thumbnail is drawn and the spacing only separates the
        // text column from the arrow.
        entryWithPhotos.coverPhoto?.let { photo ->
            SmallEntryThumbnail(photo,
                resolvePhoto,
                44.dp)
        }
        // weight(1f) gives the text all the width left after the thumbnail and arrow, so long text
        // is cut off with an ellipsis instead of pushing the arrow out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(entryWithPhotos.displayTitle(fallbackTitle),
                style = typography.mealTitle.copy(fontSize = 14.sp),
                color = colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // A blank or null store is dropped, and so is any other null part. For example, store
            // " Cafe " with date "Mar 3" shows "Cafe · Mar 3", while a missing store shows only
            // the date. "tnum" asks for equal-width digits.
            Text(listOfNotNull(entryWithPhotos.entry.store?.trim()?.takeIf { it.isNotEmpty() },
                formatEntryDate(entryWithPhotos, zone)).joinToString(" · "),
                style = typography.caption.copy(fontSize = 11.sp,
                    fontFeatureSettings = "tnum"),
                color = colors.inkDim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        // A null contentDescription marks the arrow as decorative for accessibility services.
        Icon(imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.inkFaint)
    }
}
