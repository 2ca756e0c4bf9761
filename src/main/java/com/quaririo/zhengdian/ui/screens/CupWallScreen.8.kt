package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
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

// Draws one grid slot cell: a dashed placeholder when the slot is empty, the pickup
// sticker photo with its count when there is one, otherwise a paper card in the brand's tone.
@Composable
private fun CupGridSlotCell(
    label: String,
    list: List<EntryWithPhotos>,
    index: Int,
    stickerFile: (String?) -> File?,
    isDark: Boolean,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val first = list.firstOrNull()
    val shape = RoundedCornerShape(12.dp)
    // An empty slot returns early with a dashed, non-clickable placeholder, so the code below can
    // rely on `first` being non-null.
    if (first == null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .clip(shape)
                .background(colors.card.copy(alpha = 0.48f)),
            contentAlignment = Alignment.Center,
        ) {
            // Draws the dashed outline over the translucent background; the dash lengths are 10 on
            // and 8 off, in pixels rather than dp.
            Canvas(Modifier.fillMaxSize()) {
                drawRoundRect(
                    color = colors.inkFaint.copy(alpha = 0.45f),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f),
                    ),
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = label,
                    style = ZhengdianTheme.typography.body.copy(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    color = colors.inkFaint.copy(alpha = 0.8f),
                    maxLines = 1,
                )
                Box(
                    Modifier
                        .width(16.dp)
                        .height(1.dp)
                        .background(colors.inkFaint.copy(alpha = 0.35f)),
                )
            }
        }
        return
    }

    // Only the first entry's pickup sticker is used. When `stickerFile` gives null, the slot falls
    // back to the paper card below.
    val photo = stickerFile(first.entry.pickupStickerFile)
    val count = list.size
    // Slight per-slot tilt, stable for a given index
    val rotateDeg = remember(index) {
        ((index * 37).mod(5) - 2) * 0.65f
    }

    // Rotation comes before the shadow and the clip so both follow the tilted shape. `rotateDeg`
    // spans -1.3 to 1.3 degrees; for example, index 0 gives (0 - 2) × 0.65 = -1.3, index 1 gives
    // (37 mod 5 - 2) × 0.65 = 0, and index 2 gives (74 mod 5 - 2) × 0.65 = 1.3.
    fun stickerBodyModifier(): Modifier = Modifier
        .fillMaxWidth()
        .height(96.dp)
        .rotate(rotateDeg)
        .then(
            Modifier.shadow(
                2.5.dp,
                shape,
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow,
            ),
        )
        .clip(shape)

    if (photo != null) {
        // The border-colored background shows through the 3.5dp padding as a frame around the
        // photo. Clickable sits before the padding, so the whole card takes taps, and after the
        // clip, so the ripple keeps the rounded shape.
        Box(
            modifier = stickerBodyModifier()
                .background(colors.border)
                .border(1.dp, colors.accent.copy(alpha = 0.5f), shape)
                .clickable(onClick = onClick)
                .padding(3.5.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = photo,
                contentDescription = label,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
            // Box children stack in order, so the label is drawn on top of the image.
            Text(
                text = label,
                style = ZhengdianTheme.typography.caption.copy(
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                ),
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(3.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The count badge appears only when the slot holds more than one entry.
            if (count > 1) {
                Text(
                    text = "×$count",
                    style = ZhengdianTheme.typography.caption.copy(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 9.sp,
                    ),
                    color = colors.onAccent,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(3.dp)
                        .clip(CircleShape)
                        .background(colors.accent)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                )
            }
        }
    } else {
        // The tone follows the first entry's brand, and that brand may be null.
        val tone = primaryToneForBrand(first.pickupBrandValue, isDark)
        val paper = tone.paper
        val ink = tone.ink
        val inkDim = tone.dim
        // Short ASCII-only labels get the larger title size
        val isShortAscii = label.length <= 3 && label.all { it.code < 128 }
        // SpaceBetween spreads the dot row, title and brand line across the fixed 96dp height.
        Column(
            modifier = stickerBodyModifier()
                .background(paper)
                .border(1.2.dp, colors.accent.copy(alpha = 0.55f), shape)
                .clickable(onClick = onClick)
                .padding(7.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // With SpaceBetween, the dot stays at the start even when the count text is
                // absent.
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(colors.accent),
                )
                if (count > 1) {
                    Text(
                        text = stringResource(R.string.cups_count_fmt, count),
                        style = ZhengdianTheme.typography.caption.copy(
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = colors.accent,
                        maxLines = 1,
                    )
                }
            }
            val displayLabel = label
            // A label such as "A12" (3 ASCII chars) gets 20sp; longer or non-ASCII labels get 14sp
            // and may wrap to two lines.
            Text(
                text = displayLabel,
                style = ZhengdianTheme.typography.mealTitle.copy(
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = if (isShortAscii) 20.sp else 14.sp,
                    lineHeight = if (isShortAscii) 24.sp else 17.sp,
                ),
                color = ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Without a brand, or a brand without `labelRes`, this line shows the count string
            // instead. That includes a count of 1, which the top row does not show.
            val brandRow = first.pickupBrandValue?.labelRes?.let { stringResource(it) }
                ?: stringResource(R.string.cups_count_fmt, count)
            Text(
                text = brandRow,
                style = ZhengdianTheme.typography.caption.copy(fontSize = 10.sp, lineHeight = 12.sp),
                color = inkDim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
