/*
 * The placeholder is the caller's own string in body style and faint ink, shown only while value
 * is empty.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/** [InlineFormInputRow] 的 [decorationBox] 内容：展示占位文案并始终渲染内部输入框。 */
@Composable
fun InlineFormInputRowPlaceholder(
    value: String,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    placeholder: String,
    inner: @Composable () -> Unit,
) {
    // Text that is only whitespace counts as content and hides the placeholder.
    if (value.isEmpty()) {
        Text(
            text = placeholder,
            style = typography.body,
            color = colors.inkFaint,
        )
    }
    inner()
}
