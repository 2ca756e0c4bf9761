/*
 * Shows the R.string.section_my_places title as a lazy list item, in the ink color and
 * section-title style. It has 4dp of padding above and 2dp below.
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

/**
 * The theme objects are stored once, and invoke reads them on each composition.
 */
private class StorePickerSectionHeader(
    private val colors: ZhengdianColors,
    private val typography: ShikeTypography,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Text(
            stringResource(R.string.section_my_places),
            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
            color = colors.ink,
            style = typography.sectionTitle,
        )
    }
}
