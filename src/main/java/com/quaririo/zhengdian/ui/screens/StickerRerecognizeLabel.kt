/*
 * Renders the action_rerecognize string in body style with the theme's ink color. The text is
 * resolved from resources, so it follows the current locale.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun StickerRerecognizeLabel(
    typography: ShikeTypography,
    colors: ZhengdianColors,
) {
    Text(stringResource(R.string.action_rerecognize), style = typography.body, color = colors.ink)
}
