package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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

/**
 * Must be assigned before any PlacesEatenRow composes. Reading a lateinit var that was never set
 * throws UninitializedPropertyAccessException.
 */
private lateinit var mapPreviewDateFormatter: DateTimeFormatter

/**
 * 吃过的地方中的一行：可点击的餐食卡片，旁边是定位按钮。
 */
@Composable
private fun PlacesEatenRow(
    photos: EntryWithPhotos,
    areaName: String?,
    fallbackTitle: String?,
    resolvePhoto: (String) -> File?,
    onClick: () -> Unit,
    onLocate: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val zone = ZoneId.systemDefault()
    // Cached per timestamp and zone, so a change of system zone reformats the date. The formatter
    // is not a key, so reassigning it leaves already-cached dates unchanged.
    val date = remember(photos.entry.datetime, zone) {
        Instant.ofEpochMilli(photos.entry.datetime).atZone(zone).format(mapPreviewDateFormatter)
    }
    // Blank or whitespace-only parts are dropped before joining. For example, store " Noodle House
    // " with area "" gives "Noodle House", and both present gives "Noodle House · Area". Both
    // missing gives "".
    val secondaryLabel = remember(photos.entry.store, areaName) {
        val storeName = photos.entry.store?.trim()?.takeIf { it.isNotEmpty() }
        val locationLabel = areaName?.trim()?.takeIf { it.isNotEmpty() }
        listOfNotNull(storeName, locationLabel).joinToString(" · ")
    }

    val rowShape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clipping before clickable keeps the ripple inside the rounded shape. The card takes all
        // width left over after the 40dp locate button.
        Surface(
            modifier = Modifier
                .weight(1f)
                .clip(rowShape)
                .clickable(onClick = onClick),
            shape = rowShape,
            color = colors.card,
            border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.6f)),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                EntrySticker(
                    entry = photos,
                    resolvePhoto = resolvePhoto,
                    size = 54.dp,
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
                            text = date,
                            color = colors.inkDim,
                            style = typography.shikeDate.copy(fontSize = 12.sp),
                            maxLines = 1,
                        )
                        // An empty label means neither store nor area is usable, so the dot
                        // separator is not shown on its own.
                        if (secondaryLabel.isNotEmpty()) {
                            // With weight and fill = false, only this label shrinks and ellipsizes
                            // when space is short. The date keeps its full width.
                            Text(
                                text = stringResource(R.string.fmt_middle_dot_item, secondaryLabel),
                                color = colors.inkDim,
                                style = typography.caption,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                        }
                    }
                }
                // The count badge appears only for two or more photos. Zero or one photo shows
                // nothing here.
                if (photos.photos.size > 1) {
                    Spacer(Modifier.width(8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Icon(
                            Icons.Outlined.PhotoLibrary,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = colors.inkDim,
                        )
                        Text(
                            text = photos.photos.size.toString(),
                            color = colors.inkDim,
                            style = typography.caption.copy(fontSize = 12.5.sp),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Kept outside the clickable card, so tapping it runs only onLocate and never onClick.
        IconButton(onClick = onLocate, modifier = Modifier.size(40.dp)) {
            Icon(
                Icons.Outlined.Place,
                contentDescription = stringResource(R.string.label_location),
                modifier = Modifier.size(20.dp),
                tint = colors.inkDim,
            )
        }
    }
}
