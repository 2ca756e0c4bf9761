/*
 * Draws the paired-devices section heading as a lazy-list item, using the colors and typography
 * passed to its constructor.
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

internal class PairedDevicesHeaderItem(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The heading has a 4.dp top gap and no horizontal padding of its own, in the ink color
        // with the section-title style.
        Text(
            text = stringResource(R.string.sync_section_paired_devices),
            modifier = Modifier.padding(top = 4.dp),
            color = colors.ink,
            style = typography.sectionTitle,
        )
    }
}
