/*
 * Shows the album totals as one caption line, filling stats_summary_fmt with the meal, store and
 * city counts in that order.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.StatsSummaryItem(
    stats: AlbumSummaryStats,
    typography: ShikeTypography,
    colors: ZhengdianColors,
) {
    // The arguments are positional, so their order must match the placeholders in
    // stats_summary_fmt. The theme caption is copied with its size set to 12.5 sp and its letter
    // spacing to 0.4 sp.
    Text(
        text = stringResource(
            R.string.stats_summary_fmt,
            stats.mealCount,
            stats.storeCount,
            stats.cityCount,
        ),
        style = typography.caption.copy(fontSize = 12.5.sp, letterSpacing = 0.4.sp),
        color = colors.inkDim,
        modifier = Modifier.padding(horizontal = 2.dp),
    )
}
