/*
 * Draws the section heading for this device as a lazy list item, using the theme's section title
 * style and ink colour.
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

internal class DeviceSyncThisDeviceTitle(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The 4dp top padding sets the heading slightly apart from the item above it.
        Text(
            text = stringResource(R.string.sync_section_this_device),
            modifier = Modifier.padding(top = 4.dp),
            style = typography.sectionTitle,
            color = colors.ink,
        )
    }
}
