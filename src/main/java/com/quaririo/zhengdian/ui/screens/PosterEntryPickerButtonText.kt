/*
 * Draws a button label from one fixed string resource, in the theme's accent color. The typography
 * and colors are given at construction, so every invoke draws the same look.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/** 海报条目选择面板中 TextButton 的文字内容。 */
internal class PosterEntryPickerButtonText(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // copy keeps the body style's size and other settings and changes only the weight, to
        // SemiBold.
        Text(
            text = stringResource(R.string.zd_33246f6a5e),
            color = colors.accent,
            style = typography.body.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
