package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R

import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/**
 * Top app bar for the sync screen. The title, back navigation and actions are delegated to
 * composables that receive the same colors and callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class DeviceSyncTopBarContent(
    private val colors: ZhengdianColors,
    private val typography: ShikeTypography,
    private val triggerHaptic: () -> Unit,
    private val onBack: () -> Unit,
    private val uiState: LanSyncUiState,
    private val onSyncAllPeers: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TopAppBar(
            title = { DeviceSyncTopBarTitle(typography) },
            navigationIcon = { DeviceSyncTopBarNavigation(triggerHaptic, onBack, colors) },
            actions = { DeviceSyncTopBarActions(uiState, triggerHaptic, onSyncAllPeers, colors) },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                scrolledContainerColor = colors.paper.copy(alpha = 0.94f),
                titleContentColor = colors.ink,
            ),
        )
    }
}

@Composable
private fun DeviceSyncTopBarTitle(typography: ShikeTypography) {
    Text(stringResource(R.string.settings_device_sync), style = typography.sectionTitle)
}

@Composable
private fun DeviceSyncTopBarNavigation(triggerHaptic: () -> Unit, onBack: () -> Unit, colors: ZhengdianColors) {
    IconButton(
        onClick = {
            triggerHaptic()
            onBack()
        },
    ) {
        Icon(Icons.Outlined.ChevronLeft, contentDescription = stringResource(R.string.action_back), tint = colors.ink)
    }
}

/** Syncs every paired device; a spinner stands in while any sync runs. */
@Composable
private fun DeviceSyncTopBarActions(
    uiState: LanSyncUiState,
    triggerHaptic: () -> Unit,
    onSyncAllPeers: () -> Unit,
    colors: ZhengdianColors,
) {
    if (uiState.isAnySyncRunning) {
        CircularProgressIndicator(
            modifier = Modifier.padding(end = 16.dp).size(18.dp),
            strokeWidth = 2.dp,
            color = colors.accent,
        )
    } else if (uiState.pairedPeers.isNotEmpty()) {
        TextButton(
            onClick = {
                triggerHaptic()
                onSyncAllPeers()
            },
        ) {
            Text(stringResource(R.string.sync_all_peers), color = colors.accent)
        }
    }
}
