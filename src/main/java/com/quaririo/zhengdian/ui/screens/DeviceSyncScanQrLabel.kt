/*
 * Builds the label for the scan-QR action as a composable row-scoped function type, so an instance
 * can be passed wherever a RowScope content lambda is expected, such as button content. While
 * pairing runs, a small progress spinner takes the icon's place, and the text stays the same. The
 * text is drawn after the spinner or icon.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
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
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class DeviceSyncScanQrLabel(
    private val uiState: LanSyncUiState,
    private val colors: ZhengdianColors,
    private val typography: ShikeTypography,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The spinner is 16dp with a 2dp stroke against the icon's 18dp, so the row stays close to
        // the same width when it swaps.
        if (uiState.isPairingInProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = colors.accent,
            )
        } else {
            // No content description, because the text beside it already names the action.
            Icon(
                Icons.Outlined.QrCodeScanner,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.ink,
            )
        }
        Spacer(Modifier.width(6.dp))
        // Kept to one line with an ellipsis so a long translation cannot make the label taller.
        Text(
            text = stringResource(R.string.sync_scan_qr),
            style = typography.body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
