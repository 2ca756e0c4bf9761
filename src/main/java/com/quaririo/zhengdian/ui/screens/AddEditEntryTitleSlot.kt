/*
 * Draws the form title on one line in the theme ink colour, using the section-title style enlarged
 * to 22sp with a 28sp line height.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class AddEditEntryTitleSlot(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        titleText: String,
    ) {
        val baseStyle = typography.sectionTitle
        val titleStyle = baseStyle.copy(
            fontSize = 22.sp,
            lineHeight = 28.sp,
        )
        // With soft wrapping off and only one line allowed, a long title is cut off at the end
        // with an ellipsis rather than growing taller.
        Text(
            text = titleText,
            color = colors.ink,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = titleStyle,
        )
    }
}
