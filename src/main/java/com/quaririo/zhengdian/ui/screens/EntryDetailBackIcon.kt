/*
 * Draws the back arrow tinted with colors.ink and labelled with a localized string for
 * accessibility. The auto-mirrored vector flips in right-to-left layouts.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun EntryDetailBackIcon(colors: ZhengdianColors) {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = stringResource(R.string.action_back),
        tint = colors.ink,
    )
}
