/*
 * Connects the device-sync screen to the view model. The caller supplies lanSyncState, each screen
 * callback forwards to a view-model operation, and back pops the navigation stack.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.DeviceSyncScreen

// 设备同步页路由内容：把 ViewModel 的同步操作接到 DeviceSyncScreen
@Composable
internal fun DeviceSyncContent(
    viewModel: ZhengdianViewModel,
    navController: NavHostController,
    lanSyncState: LanSyncUiState,
) {
    // Most handlers are wrapped in remember keyed on viewModel, so the same function object is
    // passed on every recomposition until the view model changes. The two sync handlers are passed
    // as bound method references instead.
    DeviceSyncScreen(
        state = lanSyncState,
        onBack = { navController.popBackStack() },
        onEnter = remember(viewModel) { EnterDeviceSyncFunction(viewModel) },
        onLeave = remember(viewModel) { LeaveDeviceSyncFunction(viewModel) },
        onGenerateTicket = remember(viewModel) { GeneratePairingTicketFunction(viewModel) },
        onClearTicket = remember(viewModel) { ClearPairingTicketFunction(viewModel) },
        onPairWithTicket = remember(viewModel) { PairWithTicketFunction(viewModel) },
        onSyncPeer = viewModel::syncPeer,
        onSyncAllPeers = viewModel::syncAllPeers,
        onRemovePeer = remember(viewModel) { RemoveTrustedPeerFunction(viewModel) },
        onUpdateDeviceName = remember(viewModel) { UpdateSyncDeviceNameFunction(viewModel) },
        onDismissBanner = remember(viewModel) { DismissSyncBannerFunction(viewModel) },
    )
}
