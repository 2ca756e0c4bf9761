/*
 * Renders pickup spec tags as small colored pills for the cup wall screen, and holds a shared
 * date-time formatter for the same screen. Each tag's color is picked from the theme by its kind.
 */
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
 * Formats as year/month/day then 24-hour hour:minute, all zero-padded. DateTimeFormatter is
 * immutable and thread-safe, so one file-level instance can be shared instead of being rebuilt on
 * each recomposition.
 */
private val cupDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")

/**
 * Declared on FlowRowScope, so it can only be called inside a FlowRow. Each tag emits one Text, so
 * the row wraps the pills onto new lines when they run out of width.
 */
@Composable
private fun FlowRowScope.cupSpecBadges(tags: List<com.quaririo.zhengdian.domain.PickupSpecTag>) {
    // Theme values are read once per call rather than once per tag.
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
        // Clip comes before background so the fill is rounded, and padding comes after background
        // so the space sits inside the pill.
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
