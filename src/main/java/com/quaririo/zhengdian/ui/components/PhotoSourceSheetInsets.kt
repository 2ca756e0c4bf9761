/*
 * Each call returns a new WindowInsets that is zero on all four sides.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/** 底部 Sheet：不使用任何窗口 inset。 */
internal object PhotoSourceSheetInsets {
    @Composable
    operator fun invoke(): WindowInsets =
        WindowInsets(0, 0, 0, 0)
}
