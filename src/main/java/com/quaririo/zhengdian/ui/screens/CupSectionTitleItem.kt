/*
 * Renders the other-codes section heading as a grid item. It uses the sectionTitle style and ink
 * color from the typography and colors passed in by the caller.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class CupSectionTitleItem(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Text(
            text = stringResource(R.string.section_other_codes),
            style = typography.sectionTitle,
            color = colors.ink,
            modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
        )
    }
}
