/*
 * Decorates a draft photo's dish-name field: while the draft's name is empty, the dish-name hint
 * appears in faint body text.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
fun MultiPhotoNameHint(
    draft: DraftPhoto,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    innerTextField: @Composable () -> Unit,
) {
    if (draft.name.isEmpty()) {
        Text(
            text = stringResource(R.string.hint_dish_name),
            color = colors.inkFaint,
            style = typography.body,
        )
    }
    // The inner text field is always emitted after the hint, so the name can still be typed while
    // the hint shows.
    innerTextField()
}
