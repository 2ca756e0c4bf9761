/*
 * Draws the vertical three-dot icon tinted with colors.ink. It has no content description of its
 * own.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun MoreIcon(colors: ZhengdianColors) {
    Icon(Icons.Outlined.MoreVert, contentDescription = null, tint = colors.ink)
}
