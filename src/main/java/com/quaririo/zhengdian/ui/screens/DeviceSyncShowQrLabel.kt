/*
 * Builds the label for the show-QR action as a composable RowScope function type, so the instance
 * can serve directly as button content. It pairs a fixed QR icon with one line of text and has no
 * states.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography

internal class DeviceSyncShowQrLabel(
    private val typography: ShikeTypography,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // No tint is given, so the icon takes the surrounding content colour.
        Icon(Icons.Outlined.QrCode2, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        // The style matches the scan label's 14sp semibold text, so the two actions look alike.
        Text(
            text = stringResource(R.string.sync_show_qr),
            style = typography.body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
