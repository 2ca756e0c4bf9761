/*
 * Draws the drag handle for the add/edit entry bottom sheet, coloured from the theme.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddEditEntryDragHandle(colors: ZhengdianColors) {
    // Faint ink at 45% alpha keeps the handle subdued against the sheet surface.
    BottomSheetDefaults.DragHandle(color = colors.inkFaint.copy(alpha = 0.45f))
}
