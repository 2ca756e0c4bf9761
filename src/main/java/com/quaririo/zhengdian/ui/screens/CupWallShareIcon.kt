/*
 * Draws an outlined share icon in the dimmed ink color, labelled from a string resource. It has no
 * click handler, so any action must come from the composable that places it.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class CupWallShareIcon(
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Outlined.Share,
            contentDescription = stringResource(R.string.zd_299c49dc89),
            tint = colors.inkDim,
        )
    }
}
