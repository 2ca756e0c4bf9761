/*
 * Supplies zero insets on every side, so the pairing QR sheet adds no system-bar padding.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/** 配对二维码 sheet 不使用任何窗口内边距。 */
internal object PairQrBottomSheetInsets {
    @Composable
    operator fun invoke(): WindowInsets =
        WindowInsets(0, 0, 0, 0)
}
