/*
 * Renders the action_remove_sticker string in body style and the caller's destructive color.
 * stringResource resolves the text during composition, so it follows the current locale.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography

@Composable
internal fun StickerRemoveLabel(
    typography: ShikeTypography,
    destructiveColor: Color,
) {
    Text(
        stringResource(R.string.action_remove_sticker),
        style = typography.body,
        color = destructiveColor,
    )
}
