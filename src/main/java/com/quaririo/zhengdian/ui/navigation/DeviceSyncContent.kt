/*
 * Shows the device sync destination. It reads the current LanSyncUiState from a State handed in at
 * construction and connects each DeviceSyncScreen action straight to a view model method. The
 * server, recovery backup and peer actions all go to the view model, and only the back action goes
 * to the navigation controller. This class never starts or stops the server on its own, which
 * happens only through the screen's callbacks.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.DeviceSyncScreen

internal class DeviceSyncContent(
    private val viewModel: ZhengdianViewModel,
    private val navController: NavHostController,
    private val lanSyncState: State<LanSyncUiState>
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Reading through the delegate during composition subscribes this invoke to the State, so
        // each new value of lanSyncState triggers recomposition with the latest sync state.
        val syncState by lanSyncState
        // Remembering each bound method reference per view model gives DeviceSyncScreen the same
        // callback instances across recompositions.
        val onStartServer = remember(viewModel) { viewModel::startSyncServer }
        val onStopServer = remember(viewModel) { viewModel::stopSyncServer }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // The recovery callbacks and the peer callbacks below are passed through without wrapping,
        // so the parameters they accept are exactly those of the matching view model methods.
        val onRefreshRecovery = remember(viewModel) { viewModel::refreshRecoverySnapshots }
        val onExportBackup = remember(viewModel) { viewModel::createRecoveryBackup }
        val onDeleteBackup = remember(viewModel) { viewModel::deleteRecoveryBackup }
        val onRestoreBackup = remember(viewModel) { viewModel::restoreRecoveryBackup }
        val onSyncPeer = remember(viewModel) { viewModel::syncPeer }
        val onSyncAllPeers = remember(viewModel) { viewModel::syncAllPeers }
        val onAddManualPeer = remember(viewModel) { viewModel::addManualPeer }
        val onRemovePeer = remember(viewModel) { viewModel::removePeer }
        DeviceSyncScreen(
            state = syncState,
            onStartServer = onStartServer,
            onStopServer = onStopServer,
            onBack = onBack,
            onRefreshRecovery = onRefreshRecovery,
            onExportBackup = onExportBackup,
            onDeleteBackup = onDeleteBackup,
            onRestoreBackup = onRestoreBackup,
            onSyncPeer = onSyncPeer,
            onSyncAllPeers = onSyncAllPeers,
            onAddManualPeer = onAddManualPeer,
            onRemovePeer = onRemovePeer
        )
    }
}
