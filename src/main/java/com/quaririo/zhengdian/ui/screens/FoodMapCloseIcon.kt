/*
 * Draws the outlined close glyph tinted with the palette's dim ink. It gives the glyph the
 * cancel-action string as its content description, so screen readers announce it as cancel.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
private fun FoodMapCloseIcon(
    colors: ZhengdianColors,
) {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = stringResource(id = R.string.action_cancel),
        tint = colors.inkDim,
    )
}
