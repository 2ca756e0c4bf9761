/*
 * Draws the standard Material 3 drag handle at the top of the photo source sheet, tinted with a
 * translucent version of the theme's faint ink colour.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/** 底部 Sheet：顶部握柄。 */
@OptIn(ExperimentalMaterial3Api::class)
internal class PhotoSourceSheetDragHandle(
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke() {
        // The 0.45 alpha is applied to a copy, so colors.inkFaint itself is left unchanged.
        BottomSheetDefaults.DragHandle(
            color = colors.inkFaint.copy(alpha = 0.45f),
        )
    }
}
