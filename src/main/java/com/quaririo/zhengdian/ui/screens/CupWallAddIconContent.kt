/*
 * Draws an outlined plus icon, tinted with the theme's ink colour and labelled for accessibility
 * services by a localized add-cup-sticker description, as the content of an add action.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun CupWallAddIconContent(colors: ZhengdianColors) {
    Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = stringResource(R.string.action_add_cup_sticker),
        tint = colors.ink,
    )
}
