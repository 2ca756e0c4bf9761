/*
 * Shows a code string as one line of section-title text in the theme's ink colour.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

private class CupCodeText(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
    private val code: String,
) {
    @Composable
    fun Content() {
        // The text is held to a single line, so a code too long for the available width ends in an
        // ellipsis instead of wrapping.
        Text(
            text = code,
            style = typography.sectionTitle,
            color = colors.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }

}
