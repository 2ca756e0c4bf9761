/*
 * Builds the device sync screen's scrolling content as one lazy column of five fixed items: a
 * title and card for this device, a header and card for paired devices, and a privacy footer. All
 * state and callbacks arrive through the constructor. The caller owns the MutableState holders,
 * and the child items receive those same holders. Writes made in the items, such as opening the
 * name dialog, QR sheet, scanner or removal prompt, therefore reach the caller. Nothing is drawn
 * until the instance is invoked with the outer padding.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.data.sync.TrustedPeer
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class DeviceSyncScreenBody(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
    private val triggerHaptic: () -> Unit,
    private val editNameDraft: MutableState<String>,
    private val uiState: LanSyncUiState,
    private val onGenerateTicket: () -> Unit,
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onSyncPeer: (String) -> Unit,
    private val showEditNameDialog: MutableState<Boolean>,
    private val showingQrSheet: MutableState<Boolean>,
    private val scannerHasPermission: MutableState<Boolean>,
    private val showingScanner: MutableState<Boolean>,
    private val peerPendingRemove: MutableState<TrustedPeer?>,
) {
    /**
     * innerPadding is applied to the column itself and contentPadding inside it. The list clears
     * the surrounding insets, and its last item sits 44 dp above the bottom edge when scrolled to
     * the end.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 8.dp,
                end = 16.dp,
                bottom = 44.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each item has a fixed string key, so the lazy list keeps item identity and
            // remembered state stable across recompositions. Keys must stay unique within this
            // column.
            item(key = "this_device_header") {
                // The item's LazyItemScope is passed explicitly as the argument to the title's
                // invoke.
                DeviceSyncThisDeviceTitle(
                    typography = typography,
                    colors = colors,
                )(this)
            }
            item(key = "this_device_card") {
                DeviceSyncCard(
                    colors = colors,
                    triggerHaptic = triggerHaptic,
                    editNameDraft = editNameDraft,
                    uiState = uiState,
                    showEditNameDialog = showEditNameDialog,
                    typography = typography,
                    onGenerateTicket = onGenerateTicket,
                    context = context,
                    cameraPermissionLauncher = cameraPermissionLauncher,
                    showingQrSheet = showingQrSheet,
                    scannerHasPermission = scannerHasPermission,
                    showingScanner = showingScanner,
                )(this)
            }
            item(key = "paired_devices_header") {
                // Invoked through run, which makes the new instance the receiver of the invoke
                // call.
                PairedDevicesHeaderItem(
                    typography = typography,
                    colors = colors,
                ).run { invoke() }
            }
            item(key = "paired_devices_card") {
                // Receives uiState for the peer list, plus onSyncPeer and peerPendingRemove, so
                // sync and remove actions flow back to the caller.
                PairedDevicesCardItem(
                    colors = colors,
                    uiState = uiState,
                    typography = typography,
                    triggerHaptic = triggerHaptic,
                    onSyncPeer = onSyncPeer,
                    peerPendingRemove = peerPendingRemove,
                ).run { invoke() }
            }
            item(key = "sync_footer") {
                // The footer text is resolved from resources on each composition and uses the
                // caption style with the faint ink color.
                Text(
                    text = stringResource(R.string.sync_footer_privacy_note),
                    color = colors.inkFaint,
                    style = typography.caption,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                )
            }
        }
    }
}
