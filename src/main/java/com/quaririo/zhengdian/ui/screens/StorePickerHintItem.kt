/*
 * Shows one hint line as a lazy list item, using the R.string.hint_where_ate text in the faint ink
 * color. Colors and typography are fixed when the item is built.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

private class StorePickerHintItem(
    private val colors: ZhengdianColors,
    private val typography: ShikeTypography,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // stringResource reads the text during composition, so it follows the current
        // configuration's locale.
        Text(
            stringResource(R.string.hint_where_ate),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 24.dp),
            color = colors.inkFaint,
            style = typography.body,
        )
    }
}
