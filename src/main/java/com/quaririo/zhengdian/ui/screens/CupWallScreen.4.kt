package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * No zero padding and no year, so March 7 shows as "3/7".
 */
private val cupShortDateFormatter = DateTimeFormatter.ofPattern("M/d")

/**
 * 积木墙概览卡:已点亮数、累计贴纸、位置数提示 + 最近一次只读条目。
 */
@Composable
private fun CupWallSummaryCard(
    litCount: Int,
    totalStickers: Int,
    latest: EntryWithPhotos?,
    resolvePhoto: (String) -> File?,
    isDark: Boolean,
    onEntryClick: (String) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val fallbackTitle = stringResource(R.string.default_meal_title)

    // The shadow uses the same 18dp shape as the Surface so its outline matches the card corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(18.dp),
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow,
            ),
        shape = RoundedCornerShape(18.dp),
        color = colors.card,
        border = BorderStroke(0.6.dp, colors.line.copy(alpha = 0.72f)),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = stringResource(R.string.cup_wall_lit_fmt, litCount),
                        color = colors.ink,
                        style = typography.sectionTitle.copy(
                            fontSize = 21.sp,
                            lineHeight = 26.sp,
                        ),
                    )
                    // The sticker total is hidden when it is zero or negative.
                    if (totalStickers > 0) {
                        Text(
                            text = stringResource(R.string.total_stickers_fmt, totalStickers),
                            color = colors.inkDim,
                            style = typography.caption,
                        )
                    }
                }
                // Rotation is applied before border and padding, so the whole stamp, frame
                // included, is tilted by 7 degrees.
                Box(
                    modifier = Modifier
                        .rotate(-7f)
                        .border(
                            1.2.dp,
                            colors.accent.copy(alpha = 0.8f),
                            RoundedCornerShape(4.dp),
                        )
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = "NO.000–999",
                        color = colors.accent.copy(alpha = 0.85f),
                        style = typography.caption.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                }
            }
            // Fill is the lit count over 1000 slots, clamped to 0..1. For example, 250 gives 0.25,
            // and anything from 1000 up stays full.
            LinearProgressIndicator(
                progress = { (litCount / 1000f).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(CircleShape),
                color = colors.accent,
                trackColor = colors.cell,
                drawStopIndicator = {},
            )

            // With no latest entry, the card shows only the header and the progress bar.
            if (latest != null) {
                val palette = toneForEntry(latest, isDark)
                val photoFile = resolvePhoto(latest.entry.pickupStickerFile)
                // A null code becomes an empty string, so the checks below only need to test for
                // blank.
                val pickupCode = latest.entry.pickupCode.orEmpty()
                // Keyed on the timestamp, so the date is only reformatted when the entry's time
                // changes. It uses the device zone at that moment.
                val dateText = remember(latest.entry.datetime) {
                    Instant.ofEpochMilli(latest.entry.datetime)
                        .atZone(ZoneId.systemDefault())
                        .format(cupShortDateFormatter)
                }
                // Clip comes before background and clickable so the fill and ripple follow the
                // rounded corners. Padding comes after clickable so the whole row, padding
                // included, is tappable.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.cell)
                        .clickable { onEntryClick(latest.entry.id) }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A resolved sticker photo takes priority. The code tile is shown only when
                    // resolvePhoto returns null.
                    if (photoFile != null) {
                        AsyncImage(
                            model = photoFile,
                            contentDescription = null,
                            modifier = Modifier
                                .size(width = 40.dp, height = 36.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(colors.border)
                                .border(0.7.dp, colors.line, RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(palette.paper)
                                .border(
                                    width = 0.8.dp,
                                    color = palette.cardBorder,
                                    shape = RoundedCornerShape(7.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A blank or missing code falls back to the cup icon instead of an
                            // empty tile.
                            if (pickupCode.isBlank()) {
                                Icon(
                                    imageVector = Icons.Outlined.LocalCafe,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = palette.ink,
                                )
                            } else {
                                Text(
                                    text = pickupCode,
                                    color = palette.ink,
                                    style = typography.caption.copy(
                                        fontSize = if (pickupCode.length > 4) 9.sp else 11.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        fontFamily = FontFamily.Monospace,
                                    ),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    // Weight gives the text column only the width left over, so the date and arrow
                    // keep their size and the title ellipsizes instead.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        latest.pickupBrandValue?.let { brand ->
                            Text(
                                text = stringResource(brand.labelRes),
                                color = colors.inkDim,
                                style = typography.caption.copy(fontSize = 10.sp),
                                maxLines = 1,
                            )
                        }
                        // Null parts are dropped, so a blank code leaves only the title. For
                        // example, code "A12" and title "Latte" join to "#A12 Latte".
                        val titleParts = listOfNotNull(
                            pickupCode.takeIf { it.isNotBlank() }?.let { "#$it" },
                            latest.displayTitle(fallbackTitle),
                        )
                        Text(
                            text = titleParts.joinToString(" "),
                            color = colors.ink,
                            style = typography.body.copy(
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(
                        text = dateText,
                        color = colors.inkDim,
                        style = typography.caption.copy(fontSize = 11.sp),
                    )
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.inkFaint,
                    )
                }
            }
        }
    }
}
