package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.ui.theme.CupPaperTone
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.shikeAngle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * DateTimeFormatter is immutable, so one shared instance serves every card.
 */
private val cupDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")

// Paper-note sticker card for one cup entry: mode badge, brand dot, headline code,
// drink name, spec tags, store and date.
@Composable
private fun CupPaperNoteStickerCard(
    photos: EntryWithPhotos,
    isDark: Boolean,
    visualStyle: CupStickerVisualStyle = CupStickerVisualStyle.PASTEL_PAPER,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val context = LocalContext.current
    val defaultTitle = stringResource(R.string.default_meal_title)
    val entryId = photos.entry.id
    // Keyed on the entry id, so tilt and pastel palette stay fixed for an entry across
    // recompositions and list reuse.
    val seed = remember(entryId) { photos.entry.id.hashCode() }

    // Scaled to 0.35 of the shared angle so cards lean only slightly.
    val tilt = remember(seed) { (shikeAngle(seed) * 0.35f) }

    val shape = RoundedCornerShape(14.dp)
    val paperTone = CupPaperTone.CREAM
    // Keys are the same four fields that are joined. Null fields are skipped, so all-null gives an
    // empty string, not "null".
    val textBlob = remember(
        photos.entry.pickupBrand,
        photos.entry.store,
        photos.entry.title,
        photos.coverPhoto?.name,
    ) {
        listOfNotNull(
            photos.entry.pickupBrand,
            photos.entry.store,
            photos.entry.title,
            photos.coverPhoto?.name,
        ).joinToString(separator = " ")
    }
    // Only MONO_PAPER uses the fixed cream tone. Every other style derives colours from brand,
    // text and seed.
    val palette = when (visualStyle) {
        CupStickerVisualStyle.MONO_PAPER -> paperTone.palette(isDark)
        else -> pastelCupPalette(
            brand = photos.pickupBrandValue,
            rawTextHint = textBlob,
            seed = seed,
            darkTheme = isDark,
        )
    }

    // Pickup code as the mono headline; drink name (or title) below it or in its place
    val pickCodeCompact = remember(photos.entry.pickupCode) {
        formatCupStickerHeadlineCode(photos.entry.pickupCode.orEmpty())
    }
    // Compact means the trimmed code has at most 4 characters and no non-ASCII ones. For example,
    // "A123" gets 32sp, while "12345" or any CJK text gets 22sp. The non-ASCII test runs on the
    // untrimmed string.
    val headlineIsCompactCode = photos.entry.pickupCode.orEmpty().let { raw ->
        raw.trim().length <= 4 && raw.none { it.code >= 0x80 }
    }
    // At most four spec tags are shown.
    val specBadges = photos.pickupSpecItems.take(4)
    val formattedTime = remember(photos.entry.datetime) {
        // The stored value is epoch milliseconds, rendered in the device's current zone. It is
        // recomputed only when the timestamp changes.
        Instant.ofEpochMilli(photos.entry.datetime)
            .atZone(ZoneId.systemDefault())
            .format(cupDateTimeFormatter)
    }

    val brandValue = photos.pickupBrandValue
    // OTHER yields no label, so no generic brand name is passed to drink-name resolution.
    val brandLabelFromName = brandValue
        ?.takeIf { it != PickupBrand.OTHER }
        ?.let { stringResource(it.labelRes) }
    // The resolved drink name wins. Otherwise the display title is used, but it is dropped when
    // blank or equal to the default title, so the placeholder never appears as a drink name under
    // a pickup code.
    val effectiveDrinkName = resolveCupDrinkName(
        item = photos,
        brandLabel = brandLabelFromName,
    ) ?: photos.displayTitle(defaultTitle).trim().takeIf { it.isNotEmpty() && it != defaultTitle }

    // The calculation inside remember cannot call composables, so labels come from
    // context.getString, and context is a key for that reason.
    val safeBrand = remember(
        photos.pickupBrandValue,
        photos.entry.pickupBrand,
        photos.entry.store,
        effectiveDrinkName,
        context,
    ) {
        resolveStrictCupBrand(
            explicitBrand = photos.pickupBrandValue,
            pickupBrandRaw = photos.entry.pickupBrand,
            store = photos.entry.store,
            drinkName = effectiveDrinkName,
        ) { brand -> context.getString(brand.labelRes) }
    }

    // Order matters. Rotate comes first so shadow, clip and tap area all tilt together. Background
    // follows clip so corners stay round. Clickable precedes padding so the padded area is
    // tappable too.
    Column(
        modifier = modifier
            .rotate(tilt)
            .shadow(3.dp, shape, spotColor = colors.softShadow, ambientColor = colors.softShadow)
            .clip(shape)
            .background(palette.paper)
            .border(1.dp, palette.cardBorder, shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The header row is omitted entirely when there is neither a mode nor a brand.
        if (photos.pickupModeValue != null || safeBrand != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val pickupMode = photos.pickupModeValue
                if (pickupMode != null) {
                    Text(
                        text = stringResource(pickupMode.labelRes),
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(palette.modeBadgeBg)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = palette.modeBadgeText,
                        style = typography.caption.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                } else {
                    // SpaceBetween puts a single child at the start. This 1dp placeholder keeps
                    // the brand label at the end when there is no mode badge.
                    Spacer(modifier = Modifier.width(1.dp))
                }
                if (safeBrand != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(strictBrandDotColor(safeBrand.brand, safeBrand.displayLabel, isDark)),
                        )
                        Text(
                            text = safeBrand.displayLabel,
                            color = palette.dim,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = typography.caption.copy(
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                }
            }
        }

        if (pickCodeCompact != null) {
            Text(
                text = pickCodeCompact,
                color = palette.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = typography.heroNumber.copy(
                    fontSize = if (headlineIsCompactCode) 32.sp else 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = if (headlineIsCompactCode) 36.sp else 27.sp,
                ),
            )
            // The drink name is a second line under the code only when non-empty.
            if (!effectiveDrinkName.isNullOrEmpty()) {
                Text(
                    text = effectiveDrinkName,
                    color = palette.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = typography.mealTitle.copy(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        } else {
            // With no code, this is the only headline, so it falls back to the default title
            // rather than showing nothing.
            Text(
                text = effectiveDrinkName ?: photos.displayTitle(defaultTitle),
                color = palette.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = typography.mealTitle.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 23.sp,
                ),
            )
        }

        if (specBadges.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                cupSpecBadges(specBadges)
            }
        }

        HorizontalDivider(color = palette.divider)

        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            photos.entry.store?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = palette.dim,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = typography.caption.copy(fontSize = 11.sp),
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = formattedTime,
                    color = palette.dim.copy(alpha = 0.85f),
                    maxLines = 1,
                    style = typography.caption.copy(fontSize = 10.sp),
                )
                // The marker appears only when a sticker file path is present. It is decorative,
                // hence no content description.
                if (!photos.entry.pickupStickerFile.isNullOrBlank()) {
                    Icon(
                        Icons.Outlined.Photo,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = palette.dim.copy(alpha = 0.75f),
                    )
                }
            }
        }
    }
}

@Composable
private fun FlowRowScope.cupSpecBadges(tags: List<com.quaririo.zhengdian.domain.PickupSpecTag>) {
    val colors = ZhengdianTheme.colors
    val spec = ZhengdianTheme.spec
    val typography = ZhengdianTheme.typography
    tags.forEach { tag ->
        val (bg, fg) = when {
            tag.isSweetness -> colors.sweetness.copy(alpha = 0.14f) to colors.sweetness
            tag.isToppings -> colors.warn.copy(alpha = 0.14f) to colors.warn
            tag.source == com.quaririo.zhengdian.domain.PickupSpecTag.Source.WARNING ->
                colors.danger.copy(alpha = 0.12f) to colors.danger
            tag.source == com.quaririo.zhengdian.domain.PickupSpecTag.Source.SERVING ->
                colors.acc.copy(alpha = 0.12f) to colors.acc
            tag.source == com.quaririo.zhengdian.domain.PickupSpecTag.Source.ADDITION ->
                colors.ok.copy(alpha = 0.12f) to colors.ok
            else -> colors.wash to colors.inkSoft
        }
        Text(
            text = tag.label,
            modifier = Modifier
                .clip(RoundedCornerShape(spec.pillRadius))
                .background(bg)
                .padding(horizontal = 5.dp, vertical = 1.dp),
            color = fg,
            style = typography.caption.copy(fontSize = 10.sp),
        )
    }
}
