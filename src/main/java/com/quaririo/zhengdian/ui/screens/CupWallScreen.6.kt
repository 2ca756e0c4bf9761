package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.shikeAngle
import java.io.File

// Masonry card for a cup entry: a raw sticker photo card when a sticker file
// exists, otherwise a paper note card.
@Composable
private fun CupWallMasonryCard(
    photos: EntryWithPhotos,
    stickerVisualStyle: CupStickerVisualStyle,
    resolveStickerFile: (String) -> File?,
    isDark: Boolean,
    onEdit: () -> Unit,
) {
    val palette = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    val untitledLabel = stringResource(R.string.default_meal_title)
    // The tilt is keyed on the entry id, so a card keeps the same angle across recompositions and
    // list scrolls. It is scaled to 35% of shikeAngle to keep the tilt slight.
    val baseRotation = remember(photos.entry.id) {
        shikeAngle(photos.entry.id.hashCode()) * 0.35f
    }
    // Only the RAW_STICKER style looks up the file. Any other style takes the paper-note branch
    // even when a sticker file exists.
    val stickerFile = if (stickerVisualStyle == CupStickerVisualStyle.RAW_STICKER) {
        resolveStickerFile(photos.entry.pickupStickerFile)
    } else {
        null
    }
    val previewShape = RoundedCornerShape(14.dp)
    if (stickerFile != null) {
        // Rotate comes first so the shadow, border and clip all turn with the card. Clip comes
        // before clickable so the ripple stays inside the rounded shape.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .rotate(baseRotation)
                .shadow(4.dp, previewShape, ambientColor = palette.softShadow, spotColor = palette.softShadow)
                .border(0.9.dp, palette.line.copy(alpha = 0.6f), previewShape)
                .clip(previewShape)
                .clickable(onClick = onEdit),
            shape = previewShape,
            color = palette.border,
        ) {
            val rawStickerFile = stickerFile
            // Keyed on path and lastModified so a sticker rewritten at the same path gets its
            // aspect measured again. The clamp keeps extreme stickers bounded, e.g. a measured 2.0
            // becomes 1.45 and 0.3 becomes 0.54.
            val stickerImageRatio = remember(rawStickerFile.path, rawStickerFile.lastModified()) {
                resolveStickerCardAspect(rawStickerFile).coerceIn(0.54f, 1.45f)
            }
            // These are fixed colours chosen by isDark rather than palette entries, so the sticker
            // backdrop does not follow theme colour changes.
            val stickerSurfaceColor = Color(if (isDark) 0xFF28211B else 0xFFF6F1E7)
            val context = LocalContext.current
            // The brand is recomputed only when one of these four entry fields changes. It may be
            // null, and then no brand label is drawn.
            val strictCupBrand = remember(
                photos.pickupBrandValue,
                photos.entry.pickupBrand,
                photos.entry.store,
                photos.entry.title,
            ) {
                resolveStrictCupBrand(
                    explicitBrand = photos.pickupBrandValue,
                    pickupBrandRaw = photos.entry.pickupBrand,
                    store = photos.entry.store,
                    drinkName = resolveCupDrinkName(photos, brandLabel = null),
                ) { brand -> context.getString(brand.labelRes) }
            }

            Column(
                modifier = Modifier.padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(stickerImageRatio)
                        .clip(RoundedCornerShape(9.dp))
                        .background(stickerSurfaceColor)
                        .padding(3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Fit shows the whole sticker. When the ratio was clamped, the leftover space
                    // shows stickerSurfaceColor instead of cropping.
                    AsyncImage(
                        model = rawStickerFile,
                        contentDescription = photos.displayTitle(untitledLabel),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }

                Column(
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null code is treated as empty and surrounding spaces are trimmed. When
                        // the formatter returns null, the brand label is the only item in the row.
                        formatCupStickerHeadlineCode(photos.entry.pickupCode.orEmpty().trim())
                            ?.let { pickupCode ->
                                Text(
                                    text = pickupCode,
                                    style = type.mealTitle.copy(
                                        fontFamily = FontFamily.Monospace,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 14.sp,
                                    ),
                                    color = palette.polaroidInk,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        strictCupBrand?.let { brandDisplay ->
                            Text(
                                text = brandDisplay.displayLabel,
                                style = type.caption.copy(fontSize = 10.sp),
                                color = palette.polaroidInk.copy(alpha = 0.62f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    Text(
                        text = photos.displayTitle(untitledLabel),
                        style = type.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
                        color = palette.polaroidInk.copy(alpha = 0.85f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // At most two spec items are joined, e.g. ["Large", "Less ice", "Hot"] gives
                    // "Large · Less ice".
                    val spec = photos.pickupSpecItems
                        .take(2)
                        .joinToString(" · ")
                    // An empty spec list joins to "", so the line is left out rather than drawn
                    // blank.
                    if (spec.isNotEmpty()) {
                        Text(
                            text = spec,
                            style = type.caption.copy(fontSize = 10.sp),
                            color = palette.polaroidInk.copy(alpha = 0.56f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    } else {
        // This also covers RAW_STICKER entries whose sticker file could not be resolved.
        CupPaperNoteStickerCard(
            photos = photos,
            isDark = isDark,
            stickerVisualStyle = stickerVisualStyle,
            onEdit = onEdit,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
