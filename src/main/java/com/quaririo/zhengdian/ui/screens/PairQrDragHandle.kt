/*
 * Supplies the pairing QR sheet's drag handle as the Material 3 default handle in a themed color.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/** 配对二维码 sheet 的拖拽条，颜色为 inkFaint 的 45% 不透明度。 */
@OptIn(ExperimentalMaterial3Api::class)
internal class PairQrDragHandle(private val colors: ZhengdianColors) {
    @Composable
    operator fun invoke() {
        // copy keeps inkFaint's color channels and changes only alpha, so the handle follows theme
        // colors.
        BottomSheetDefaults.DragHandle(
            color = colors.inkFaint.copy(alpha = 0.45f),
        )
    }
}
