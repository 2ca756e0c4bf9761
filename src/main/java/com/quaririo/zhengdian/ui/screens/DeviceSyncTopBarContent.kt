package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/**
 * Top app bar for the sync screen. The title, back navigation and actions are delegated to
 * composables that receive the same colors and callbacks.
 */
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
