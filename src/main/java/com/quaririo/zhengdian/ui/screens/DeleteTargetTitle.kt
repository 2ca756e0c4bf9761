/*
 * Shows the title of the entry awaiting deletion as dimmed body text, using displayTitle with a
 * supplied fallback string to choose the text.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class DeleteTargetTitle(
    private val targetDelete: EntryWithPhotos,
    private val fallbackTitle: String,
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke() {
        // Worked out on each recomposition; displayTitle decides whether fallbackTitle is used in
        // place of the entry's own title.
        val title = targetDelete.displayTitle(fallbackTitle)
        Text(
            text = title,
            style = typography.body,
            color = colors.inkDim,
        )
    }
}
