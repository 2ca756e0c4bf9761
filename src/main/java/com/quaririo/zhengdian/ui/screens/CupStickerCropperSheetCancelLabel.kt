/*
 * Renders the localized cancel text in body style and accent color, taking the RowScope of the row
 * it is placed in.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

private class CupStickerCropperSheetCancelLabel(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The Text is emitted without any scope modifiers, so the row gives it no weight or
        // alignment.
        Text(
            text = stringResource(R.string.action_cancel),
            style = typography.body,
            color = colors.accent,
        )
    }
}
