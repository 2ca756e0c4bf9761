/*
 * Draws the outlined zoom-out-map glyph at a fixed 20 dp, tinted with the palette's main ink. Its
 * content description for accessibility is the location label string.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ZoomOutMap
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/**
 * Takes only the palette, and every other property is fixed.
 */
@Composable
private fun FoodMapZoomOutIcon(
    colors: ZhengdianColors,
) {
    Icon(
        imageVector = Icons.Outlined.ZoomOutMap,
        contentDescription = stringResource(id = R.string.label_location),
        modifier = Modifier.size(20.dp),
        tint = colors.ink,
    )
}
