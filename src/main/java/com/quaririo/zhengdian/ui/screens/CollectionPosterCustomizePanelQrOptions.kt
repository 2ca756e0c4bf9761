/*
 * Shows the QR code choices for a collection poster as a vertical list of option rows. Each row is
 * marked selected when its mode equals `mode`, and a tap reports that row's mode through
 * `onSelectQrMode`. The caller owns the current mode: this composable only reads it and passes
 * taps on. Thin dividers in the theme's line color separate the rows. If `mode` is LOCATION while
 * `hasStoreLocation` is false, no row shows as selected.
 */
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

@Composable
internal fun CollectionPosterCustomizePanelQrOptions(
    mode: ShareQrMode,
    onSelectQrMode: (ShareQrMode) -> Unit,
    hasStoreLocation: Boolean,
    colors: ZhengdianColors,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ShareCustomizeOptionRow(
            label = stringResource(R.string.share_qr_option_none),
            selected = mode == ShareQrMode.NONE,
            onClick = { onSelectQrMode(ShareQrMode.NONE) },
        )
        // The location option is only offered when the store has a location
        if (hasStoreLocation) {
            // This divider sits inside the condition, so hiding the location row does not leave
            // two dividers stacked between None and App.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 14.dp),
                thickness = 0.6.dp,
                color = colors.line.copy(alpha = 0.55f),
            )
            ShareCustomizeOptionRow(
                label = stringResource(R.string.share_qr_option_location),
                selected = mode == ShareQrMode.LOCATION,
                onClick = { onSelectQrMode(ShareQrMode.LOCATION) },
            )
        }
        // This divider is always drawn, because App follows either None or Location.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 14.dp),
            thickness = 0.6.dp,
            color = colors.line.copy(alpha = 0.55f),
        )
        ShareCustomizeOptionRow(
            label = stringResource(R.string.share_qr_option_app),
            selected = mode == ShareQrMode.APP,
            onClick = { onSelectQrMode(ShareQrMode.APP) },
        )
    }
}
