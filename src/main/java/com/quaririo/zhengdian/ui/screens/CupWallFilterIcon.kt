/*
 * Draws the filter icon from a single hasActiveFilter flag fixed at construction, which picks both
 * the shape (filled or outlined) and the tint (accent or inkDim). It has no click handling of its
 * own, so any tap behavior must come from whatever places it.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class CupWallFilterIcon(
    private val hasActiveFilter: Boolean,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke() {
        // Filled, accent-tinted icon while a filter is active.
        Icon(
            if (hasActiveFilter) Icons.Filled.FilterAlt else Icons.Outlined.FilterAlt,
            contentDescription = stringResource(R.string.label_filter),
            tint = if (hasActiveFilter) colors.accent else colors.inkDim,
        )
    }
}
