package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.components.EntrySticker
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Date format used by the map preview card
private lateinit var mapPreviewDateFormatter: DateTimeFormatter

@Composable
private fun MapSelectedEntryCard(
    photos: EntryWithPhotos,
    area: String,
    fallbackTitle: String,
    resolvePhoto: (String) -> File,
    onDismiss: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val zone = ZoneId.systemDefault()
    // The formatter must be assigned before this card first composes, or reading the lateinit
    // property throws. It is not a remember key, so reassigning it does not refresh text already
    // cached.
    val dateText = remember(photos.entry.datetime, zone) {
        Instant.ofEpochMilli(photos.entry.datetime).atZone(zone).format(mapPreviewDateFormatter)
    }
    // A blank store is dropped, and the area is always kept. For example, " Noodle " and
    // "Downtown" give "Noodle · Downtown", while a blank store gives just "Downtown".
    val placeLabel = remember(area, photos.entry.store) {
        listOfNotNull(
            photos.entry.store?.trim()?.ifEmpty { null },
            area,
        ).joinToString(" · ")
    }
    // A blank note counts as absent, so no empty line is shown.
    val note = photos.entry.note?.trim()?.ifEmpty { null }
    val cardShape = RoundedCornerShape(18.dp)
    // The shadow comes before the clip and uses clip = false, so it is drawn outside the rounded
    // shape. The clip comes before clickable, so the ripple stays inside the corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 10.dp,
                shape = cardShape,
                clip = false,
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow,
            )
            .border(0.8.dp, colors.line, cardShape)
            .clip(cardShape)
            .clickable(onClick = onClick),
        shape = cardShape,
        color = colors.card.copy(alpha = 0.98f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 6.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EntrySticker(
                photos = photos,
                resolvePhoto = resolvePhoto,
                size = 56.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = photos.displayTitle(fallbackTitle),
                    color = colors.ink,
                    style = typography.mealTitle.copy(fontSize = 15.5.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = dateText,
                        color = colors.inkDim,
                        style = typography.shikeDate.copy(fontSize = 12.sp),
                        maxLines = 1,
                    )
                    // The label is empty only when the store is blank and the area is "". Skipping
                    // it then avoids a lone middle dot.
                    if (placeLabel.isNotEmpty()) {
                        // The weight lets the place label shrink and ellipsize, while the date
                        // keeps its full width.
                        Text(
                            text = stringResource(R.string.fmt_middle_dot_item, placeLabel),
                            color = colors.inkDim,
                            style = typography.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                if (note != null) {
                    Text(
                        text = note,
                        color = colors.inkDim,
                        style = typography.shikeNote.copy(
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Dismissal has its own button, and its tap does not reach the card's onClick.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(34.dp),
            ) {
                mapSelectedEntryCardIcon(colors)
            }
        }
    }
}
