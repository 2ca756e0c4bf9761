/*
 * Draws the cancel text for the pairing QR sheet from the localized string, in accent color and
 * body style.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/** 「取消」TextButton 文案，颜色为 accent。 */
internal class PairQrCancelLabel(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {
    /**
     * As a RowScope extension, it can only be called inside row content such as a button's content
     * lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            stringResource(R.string.action_cancel),
            color = colors.accent,
            style = typography.body,
        )
    }
}
