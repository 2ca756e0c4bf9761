package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupCode
import com.quaririo.zhengdian.ui.theme.CupPaperPalette
import com.quaririo.zhengdian.ui.theme.CupPaperTone
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

@Composable
private fun EmptyCupWallCard(
    title: String,
    subtitle: String? = null,
    isTray: Boolean = false,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.card,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = if (isTray) Icons.Outlined.Inbox else Icons.Outlined.LocalCafe,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = colors.inkFaint,
            )
            Text(
                title,
                color = colors.ink,
                style = typography.sectionTitle,
                textAlign = TextAlign.Center,
            )
            // A blank subtitle is left out entirely.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    color = colors.inkDim,
                    style = typography.caption,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

// Prefixes "#" to codes that look like wall numbers or start with a letter or digit.
internal fun formatCupStickerHeadlineCode(rawCode: String?): String? {
    // Null, empty and whitespace-only codes all return null.
    val code = rawCode?.trim().orEmpty()
    if (code.isBlank()) return null
    return when {
        code.startsWith("#") -> code
        // "A12" becomes "#A12", a code already starting with "#" is not prefixed again, and one
        // starting with a symbol is kept as is unless it parses as a wall number.
        PickupCode.wallNumber(code) != null || code.firstOrNull()?.isLetterOrDigit() == true -> "#$code"
        else -> code
    }
}

/**
 * Returns null when no brand is recognised.
 */
internal fun resolveStrictCupBrand(
    explicitBrand: PickupBrand?,
    pickupBrandRaw: String?,
    store: String?,
    drinkName: String?,
    brandLabelResolver: (PickupBrand) -> String,
): ResolvedCupStickerBrand? {
    // OTHER is treated like no brand, so detection still runs.
    if (explicitBrand != null && explicitBrand != PickupBrand.OTHER) {
        return ResolvedCupStickerBrand(explicitBrand, brandLabelResolver(explicitBrand))
    }
    val detected = PickupBrand.detect(pickupBrandRaw, store, drinkName)
    if (detected != null && detected != PickupBrand.OTHER) {
        return ResolvedCupStickerBrand(detected, brandLabelResolver(detected))
    }
    // Brands with no PickupBrand value are matched on raw text and return a null brand with a
    // fixed label.
    val raw = listOfNotNull(pickupBrandRaw, store, drinkName).joinToString(" ")
    return when {
        // All three spellings map to one label, "1點點".
        raw.contains("一点点") || raw.contains("1点点") || raw.contains("1點點") -> {
            ResolvedCupStickerBrand(null, "1點點")
        }
        raw.contains("爷爷不泡茶") -> {
            ResolvedCupStickerBrand(null, "爷爷不泡茶")
        }
        else -> null
    }
}

// Unknown brands fall back to text hints, then to a slot derived from the seed.
internal fun pastelCupPalette(
    brand: PickupBrand?,
    rawTextHint: String,
    seed: Int,
    darkTheme: Boolean,
): CupPaperPalette {
    // A brand of OTHER counts as unknown, so the text hint is still run through detection.
    val slotIndex =
        when (brand?.takeIf { it != PickupBrand.OTHER } ?: PickupBrand.detect(rawTextHint)) {
            PickupBrand.NAYUKI -> 0
            PickupBrand.XINGBANYA -> 0
            PickupBrand.ZHANGCHENG -> 1
            PickupBrand.ZHOUHEIYA -> 1
            PickupBrand.LAOXIANGJI -> 2
            PickupBrand.BAWANGCHA -> 3
            PickupBrand.GUDRUN -> 4
            PickupBrand.HAIDILAO -> 4
            else ->
                when {
                    // This is checked before the 一点点 spellings, so a hint containing both gets
                    // slot 0.
                    rawTextHint.contains("爷爷不泡茶") -> 0
                    rawTextHint.contains("一点点") ||
                        rawTextHint.contains("1点点") ||
                        rawTextHint.contains("1點點") -> 2
                    else -> Math.floorMod(seed, PASTEL_CUP_SLOTS.size)
                }
        }
    val slot = PASTEL_CUP_SLOTS[slotIndex]
    val paper = Color(if (darkTheme) slot.darkPaper else slot.lightPaper)
    val ink = Color(if (darkTheme) slot.darkInk else slot.lightInk)
    return CupPaperPalette(
        paper,
        ink,
        ink.copy(alpha = if (darkTheme) 0.12f else 0.09f),
    )
}

private fun strictBrandDotColor(brand: PickupBrand?, displayLabel: String?, isDarkTheme: Boolean) =
    when {
        brand != null -> brandBadgeColor(brand, isDarkTheme)
        // These strings must match the labels resolveStrictCupBrand returns with a null brand, or
        // those stickers get the default dot.
        displayLabel == "1點點" -> brandBadgeColor(PickupBrand.NAYUKI, isDarkTheme)
        displayLabel == "爷爷不泡茶" -> brandBadgeColor(PickupBrand.CHABAIDAO, isDarkTheme)
        else -> brandBadgeColor(null, isDarkTheme)
    }

private fun brandBadgeColor(brand: PickupBrand?, isDarkTheme: Boolean) =
    Color(CupPaperTone.brandBadgeArgb(brand, isDarkTheme))

private fun primaryToneForBrand(brand: PickupBrand?, isDarkTheme: Boolean) =
    CupPaperTone.primaryForBrand(brand).palette(isDarkTheme)

private fun toneForEntry(item: EntryWithPhotos, isDarkTheme: Boolean) =
    pastelCupPalette(
        brand = item.pickupBrandValue,
        rawTextHint =
            listOfNotNull(
                item.entry.pickupBrand,
                item.entry.store,
                item.entry.title,
                item.coverPhoto?.name,
            ).joinToString(" "),
        seed = item.entry.id.hashCode(),
        darkTheme = isDarkTheme,
    )
