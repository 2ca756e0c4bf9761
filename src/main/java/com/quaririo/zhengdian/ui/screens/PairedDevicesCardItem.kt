/*
 * Renders the paired-devices card as one lazy-list item, built from a LanSyncUiState snapshot of
 * the peers, their online ids and their sync progress. If no peers are paired, it shows a centered
 * empty-state message. Otherwise each peer becomes a PairedPeerRow, with inset dividers between
 * rows. Row actions go back through the constructor callbacks: a sync tap fires the haptic and
 * then onSyncPeer with the device id. Choosing remove only stores the peer in the shared
 * peerPendingRemove state, and whoever owns that state acts on it. The card takes its colors and
 * typography from the constructor, while each row reads them from ZhengdianTheme.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.data.sync.SyncProgress
import com.quaririo.zhengdian.data.sync.TrustedPeer
import com.quaririo.zhengdian.ui.components.syncStageLabel
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

/**
 * The lazy list calls this holder as an extension on LazyItemScope. peerPendingRemove is shared
 * with the caller, which sees any peer written into it.
 */
internal class PairedDevicesCardItem(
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
            // An empty peer list switches the whole card to the placeholder, so no rows or
            // dividers are drawn.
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
                        val progress = uiState.syncProgressByPeer[peer.deviceId.lowercase()]
                        // Every row gets the same anySyncRunning flag, so one running sync
                        // disables the sync buttons on all the other rows.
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
                        // Dividers go only between rows. With three peers, a divider follows
                        // indexes 0 and 1 but not the last row.
                        if (index < uiState.pairedPeers.lastIndex) {
                            // The 54.dp inset equals the row's 14.dp start padding plus the 28.dp
                            // icon box plus 12.dp spacing, so the line starts under the text
                            // column.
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

/**
 * One paired device: its name, whether it is online or how far its sync is, a sync button while it
 * is online and no sync runs, and a menu that asks to remove it.
 */
@Composable
private fun PairedPeerRow(
    peer: TrustedPeer,
    isOnline: Boolean,
    syncProgress: SyncProgress?,
    anySyncRunning: Boolean,
    onSync: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // Each row keeps its own menu-open flag, held across recompositions by remember and reset once
    // the row leaves composition.
    val menuExpanded = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.BottomEnd) {
            Icon(
                Icons.Outlined.PhoneAndroid,
                contentDescription = null,
                modifier = Modifier.size(24.dp).align(Alignment.Center),
                tint = colors.inkDim,
            )
            // An 8.dp status dot sits in the bottom-end corner of the icon box, in the accent
            // color when the peer is online and faint otherwise.
            Box(
                Modifier.size(8.dp).background(if (isOnline) colors.accent else colors.inkFaint, CircleShape),
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank device name falls back to shortId, so the title line is never empty.
            Text(peer.deviceName.ifBlank { peer.shortId }, color = colors.ink, style = typography.body, maxLines = 1)
            Text(
                when {
                    syncProgress != null -> syncStageLabel(syncProgress)
                    isOnline -> stringResource(R.string.sync_peer_online)
                    else -> stringResource(R.string.sync_peer_offline)
                },
                color = colors.inkFaint,
                style = typography.caption,
            )
        }
        // The trailing control follows the same priority: a spinner while syncing, a sync button
        // only when online, and nothing for an offline peer with no progress.
        if (syncProgress != null) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = colors.accent)
        } else if (isOnline) {
            // The button stays visible but disabled while any peer syncs, so a second sync cannot
            // be started from this card while one runs.
            TextButton(onClick = onSync, enabled = !anySyncRunning) {
                Text(stringResource(R.string.sync_peer_now), color = colors.accent, style = typography.action)
            }
        }
        Box {
            IconButton(onClick = { menuExpanded.value = true }) {
                PairedPeerMoreIcon(colors)()
            }
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                // The menu content receives onRemove and the same menuExpanded state that opened
                // it, and it is invoked with this DropdownMenu's column scope.
                DropdownRemoveMenuContent(onRemove, typography, menuExpanded)(this)
            }
        }
    }
}
