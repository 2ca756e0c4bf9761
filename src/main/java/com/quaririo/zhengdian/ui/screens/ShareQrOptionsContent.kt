package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/**
 * 二维码样式选择内容 — ShareQrOptionsContent。
 */
@Composable
fun ShareQrOptionsContent(
    mode: ShareQrMode,
    onSelectQrMode: (ShareQrMode) -> Unit,
    hasLocation: Boolean,
    colors: ZhengdianColors,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row is selected only when mode matches it; if mode is LOCATION while hasLocation is
        // false, no row shows as selected.
        ShareCustomizeOptionRow(
            stringResource(R.string.share_qr_option_none),
            mode == ShareQrMode.NONE,
            { onSelectQrMode(ShareQrMode.NONE) },
        )
        // The location row and the divider above it appear only when hasLocation is true, so
        // hiding the option never leaves a stray divider.
        if (hasLocation) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 14.dp),
                thickness = 0.6.dp,
                color = colors.line.copy(alpha = 0.55f),
            )
            ShareCustomizeOptionRow(
                stringResource(R.string.share_qr_option_location),
                mode == ShareQrMode.LOCATION,
                { onSelectQrMode(ShareQrMode.LOCATION) },
            )
        }
        // This divider is always drawn because the APP row always follows the NONE row or the
        // location row.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 14.dp),
            thickness = 0.6.dp,
            color = colors.line.copy(alpha = 0.55f),
        )
        ShareCustomizeOptionRow(
            stringResource(R.string.share_qr_option_app),
            mode == ShareQrMode.APP,
            { onSelectQrMode(ShareQrMode.APP) },
        )
    }
}
