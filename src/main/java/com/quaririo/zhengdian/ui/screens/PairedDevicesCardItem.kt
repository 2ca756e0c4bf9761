package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.data.sync.TrustedPeer
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/**
 * One lazy-list item holding the paired-peer card. It shows a placeholder when no peers are
 * paired, otherwise one row per peer.
 */
private class PairedDevicesCardItem(
    private val colors: ZhengdianColors,
    private val uiState: LanSyncUiState,
    private val typography: ShikeTypography,
    private val triggerHaptic: () -> Unit,
    private val onSyncPeer: (String) -> Unit,
    private val peerPendingRemove: MutableState<TrustedPeer?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.card,
        ) {
            if (uiState.pairedPeers.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Devices,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = colors.inkFaint,
                    )
                    Text(
                        text = stringResource(R.string.sync_empty_peers_title),
                        color = colors.ink,
                        textAlign = TextAlign.Center,
                        style = typography.sectionTitle.copy(fontSize = 16.sp),
                    )
                    Text(
                        text = stringResource(R.string.sync_empty_peers_subtitle),
                        color = colors.inkDim,
                        textAlign = TextAlign.Center,
                        style = typography.caption,
                    )
                }
            } else {
                Column(
                    modifier = Modifier.padding(vertical = 4.dp),
                ) {
                    uiState.pairedPeers.forEachIndexed { index, peer ->
                        val isOnline = uiState.onlineDeviceIds.contains(peer.deviceId.lowercase())
                        // This is null when the peer has no entry in syncProgressByPeer.
                        val progress = uiState.syncProgressByPeer[peer.deviceId.lowercase()]
                        PairedPeerRow(
                            peer = peer,
                            isOnline = isOnline,
                            syncProgress = progress,
                            anySyncRunning = uiState.isAnySyncRunning,
                            onSync = {
                                triggerHaptic()
                                onSyncPeer(peer.deviceId)
                            },
                            onRemove = {
                                triggerHaptic()
                                peerPendingRemove.value = peer
                            },
                        )
                        // Dividers go only between rows, so a single peer gets none and the last
                        // row has none below it.
                        if (index < uiState.pairedPeers.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 54.dp),
                                color = colors.line,
                            )
                        }
                    }
                }
            }
        }
    }
}
