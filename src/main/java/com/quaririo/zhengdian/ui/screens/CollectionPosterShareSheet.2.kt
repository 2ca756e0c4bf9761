package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CollectionPosterLogic
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

/**
 * The when has no else branch, so a new CupStickerVisualStyle value will not compile until it is
 * given a label here.
 */
@StringRes
internal fun cupStylePosterLabelRes(style: CupStickerVisualStyle): Int = when (style) {
    CupStickerVisualStyle.MONO_PAPER -> R.string.zd_8979d85e58
    CupStickerVisualStyle.PASTEL_PAPER -> R.string.zd_e482b132c6
    CupStickerVisualStyle.RAW_STICKER -> R.string.zd_63bf5b72f9
}

private fun makeCupSnapshot(item: EntryWithPhotos, context: Context): CollectionPosterLogic.CupSnapshot {
    val brand = item.pickupBrandValue
    // The brand label is looked up only when a brand value exists; otherwise null is passed to
    // resolveCupDrinkName.
    val rawName = resolveCupDrinkName(item, brand?.let { context.getString(it.labelRes) })
    // A missing pickup code becomes an empty string. The snapshot counts as having a dedicated
    // sticker only when the sticker file name is non-blank, so an empty or whitespace name is
    // treated like no sticker.
    return CollectionPosterLogic.CupSnapshot(
        id = item.entry.id,
        timestampMillis = item.entry.datetime,
        pickupCode = item.entry.pickupCode ?: "",
        store = item.entry.store,
        drinkName = rawName,
        brand = item.entry.pickupBrand,
        hasDedicatedSticker = !item.entry.pickupStickerFile.isNullOrBlank(),
    )
}

@Composable
private fun BrandFilterPill(
    title: String,
    dotColor: Color?,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val text = ZhengdianTheme.typography
    // Clipping to the circle before clickable keeps the touch ripple inside the pill's round
    // shape.
    Surface(
        modifier = Modifier
            .clip(CircleShape)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = if (isSelected) colors.accent.copy(alpha = 0.15f) else colors.cell.copy(alpha = 0.8f),
        border = BorderStroke(
            0.9.dp,
            if (isSelected) colors.accent.copy(alpha = 0.75f) else colors.line,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Optional brand colour dot in front of the label
            if (dotColor != null) {
                // With dotColor null the dot is left out entirely, so spacedBy adds no gap and the
                // label starts at the padding edge.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(dotColor)
                )
            }
            // Kept to one line so a long title cannot make the pill taller.
            Text(
                title,
                style = text.caption.copy(
                    fontSize = 11.5.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                ),
                color = if (isSelected) colors.ink else colors.inkDim,
                maxLines = 1,
            )
        }
    }
}
