/*
 * Draws the label of the crop screen's cancel button and recomposes when exporting changes.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography

@Composable
internal fun RowScope.PhotoCropperCancelContent(
    typography: ShikeTypography,
    exporting: MutableState<Boolean>,
) {
    // While exporting, the muted colour drops to 40% alpha so the label looks disabled, but clicks
    // are not blocked here.
    Text(
        stringResource(R.string.action_cancel),
        color = if (!exporting.value) CropIvoryMuted else CropIvoryMuted.copy(alpha = 0.4f),
        style = typography.body,
    )
}
