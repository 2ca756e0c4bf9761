/*
 * Draws the share icon tinted with colors.ink. Unlike MoreIcon, it gets the localized action_share
 * string as its accessibility label.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun ShareIcon(colors: ZhengdianColors) {
    Icon(Icons.Outlined.Share, contentDescription = stringResource(R.string.action_share), tint = colors.ink)
}
