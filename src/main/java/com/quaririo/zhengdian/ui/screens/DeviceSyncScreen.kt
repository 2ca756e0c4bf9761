/*
 * Hosts the LAN device-sync screen: a scaffold with the top bar and body, plus a QR ticket sheet,
 * a scanner sheet, a rename dialog and a peer-removal confirmation. All sync data comes in through
 * state, and the screen keeps only UI toggles and a camera-denied flag, which it copies into the
 * state before handing it down. A lifecycle observer calls onEnter on start and onLeave on stop.
 * Sync banners become snackbars, one at a time, each acknowledged by its token.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.map.ShareLocationQr
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.data.sync.SyncBannerEvent
import com.quaririo.zhengdian.data.sync.TrustedPeer
import com.quaririo.zhengdian.ui.components.formatSyncFailureMessage
import com.quaririo.zhengdian.ui.components.formatSyncSummaryMessage
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic

/**
 * 设备同步页：本机名称、配对二维码与扫码配对、已配对设备的同步与移除，同步结果以 snackbar 显示。
 * The LAN sync service runs while the screen is started ([onEnter]) and stops when it stops or
 * leaves ([onLeave]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceSyncScreen(
    state: LanSyncUiState,
    onBack: () -> Unit,
    onEnter: () -> Unit,
    onLeave: () -> Unit,
    onGenerateTicket: () -> Unit,
    onClearTicket: () -> Unit,
    onPairWithTicket: (String) -> Unit,
    onSyncPeer: (String) -> Unit,
    onSyncAllPeers: () -> Unit,
    onRemovePeer: (String) -> Unit,
    onUpdateDeviceName: (String) -> Unit,
    onDismissBanner: (Long?) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val triggerHaptic = rememberShikeHaptic()
    val snackbarHostState = remember { SnackbarHostState() }
    val showEditNameDialog = remember { mutableStateOf(false) }
    val editNameDraft = remember { mutableStateOf("") }
    val showingQrSheet = remember { mutableStateOf(false) }
    // Set only after the permission request is granted; the scanner sheet receives it as its
    // initial permission.
    val scannerHasPermission = remember { mutableStateOf(false) }
    val showingScanner = remember { mutableStateOf(false) }
    val peerPendingRemove = remember { mutableStateOf<TrustedPeer?>(null) }
    // Kept locally and copied over the incoming state on each recomposition, so the body sees the
    // latest result of the permission request.
    val cameraPermissionDenied = remember { mutableStateOf(false) }
    val uiState = state.copy(cameraPermissionDenied = cameraPermissionDenied.value)

    // Keyed on the lifecycle owner, so a new owner re-registers the observer; other lifecycle
    // events are ignored.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> onEnter()
                Lifecycle.Event.ON_STOP -> onLeave()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Receives the owner, the observer and onLeave, and is returned as the effect's disposal
        // result.
        DeviceSyncObserverDisposable(lifecycleOwner, observer, onLeave)
    }

    // Every result overwrites the denied flag, and the scanner opens only on a grant.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        cameraPermissionDenied.value = !granted
        if (granted) {
            scannerHasPermission.value = true
            showingScanner.value = true
        }
    }

    // Each banner is shown once, then cleared by its own token.
    val banner = state.bannerEvent
    // A new token restarts the effect; showSnackbar suspends until the snackbar is dismissed or
    // times out, so the banner is acknowledged only after it has been shown, and a replaced banner
    // cancels this run before its own acknowledgement.
    LaunchedEffect(banner?.token) {
        if (banner == null) return@LaunchedEffect
        // A completed sync with one peer reads as the done message with the peer name, a middle
        // dot, and the summary; pairing success is built the same way from the pairing title.
        val message = when (banner) {
            is SyncBannerEvent.SyncCompleted ->
                context.getString(R.string.sync_done_message, banner.peerName) + " · " +
                    formatSyncSummaryMessage(context, banner.summary)
            is SyncBannerEvent.SyncAllCompleted -> formatSyncSummaryMessage(context, banner.summary)
            is SyncBannerEvent.PairedAndSynced ->
                context.getString(R.string.sync_pair_success_title) + " · " +
                    formatSyncSummaryMessage(context, banner.summary)
            is SyncBannerEvent.SyncError ->
                formatSyncFailureMessage(context, banner.isPairing, banner.errorCode, banner.detail)
        }
        snackbarHostState.showSnackbar(message)
        onDismissBanner(banner.token)
    }

    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = { DeviceSyncTopBarContent(colors, typography, triggerHaptic, onBack, uiState, onSyncAllPeers)() },
        snackbarHost = { DeviceSyncSnackbarHost(snackbarHostState)() },
    ) { innerPadding ->
        DeviceSyncScreenBody(
            typography = typography,
            colors = colors,
            triggerHaptic = triggerHaptic,
            editNameDraft = editNameDraft,
            uiState = uiState,
            onGenerateTicket = onGenerateTicket,
            context = context,
            cameraPermissionLauncher = cameraPermissionLauncher,
            onSyncPeer = onSyncPeer,
            showEditNameDialog = showEditNameDialog,
            showingQrSheet = showingQrSheet,
            scannerHasPermission = scannerHasPermission,
            showingScanner = showingScanner,
            peerPendingRemove = peerPendingRemove,
        )(innerPadding)
    }

    if (showingQrSheet.value) {
        // Closing the sheet drops the ticket, so a QR no longer shown can't be used.
        val closeQrSheet = {
            showingQrSheet.value = false
            onClearTicket()
        }
        val ticket = state.activeTicket
        // The bitmap is rendered at size 720 only when the ticket string changes, and it is null
        // while there is no ticket.
        val qrBitmap = remember(ticket?.ticketString) {
            ticket?.let { ShareLocationQr.renderQrBitmap(it.ticketString, 720) }
        }
        // Lives inside the if block, so it starts false each time the sheet opens.
        val copied = remember { mutableStateOf(false) }
        ModalBottomSheet(
            onDismissRequest = closeQrSheet,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = colors.paper,
            contentColor = colors.ink,
            dragHandle = { PairQrDragHandle(colors)() },
            contentWindowInsets = { PairQrBottomSheetInsets() },
        ) {
            PairQrBottomSheetContent(
                onDismiss = closeQrSheet,
                typography = typography,
                colors = colors,
                ticket = ticket,
                qrBitmap = qrBitmap,
                copied = copied,
                onCopyTicket = { clipboard.setText(AnnotatedString(it)) },
                onRegenerate = onGenerateTicket,
            )
        }
    }

    // The scanner is always composed and shown through visible; a scan closes it before pairing
    // begins.
    QrScannerSheet(
        visible = showingScanner.value,
        initialCameraPermission = scannerHasPermission.value,
        onDismiss = { showingScanner.value = false },
        onTicketScanned = { ticket ->
            showingScanner.value = false
            onPairWithTicket(ticket)
        },
    )

    // Saving passes the draft as typed, with no trimming or empty check here; the draft is shared
    // with the body, which also gets the dialog flag.
    if (showEditNameDialog.value) {
        AlertDialog(
            onDismissRequest = { showEditNameDialog.value = false },
            containerColor = colors.card,
            titleContentColor = colors.ink,
            title = { Text(stringResource(R.string.sync_edit_device_name), style = typography.sectionTitle) },
            text = {
                OutlinedTextField(
                    value = editNameDraft.value,
                    onValueChange = { editNameDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showEditNameDialog.value = false
                        onUpdateDeviceName(editNameDraft.value)
                    },
                ) { Text(stringResource(R.string.action_save), color = colors.accent) }
            },
            dismissButton = {
                TextButton(onClick = { showEditNameDialog.value = false }) {
                    Text(stringResource(R.string.action_cancel), color = colors.inkDim)
                }
            },
        )
    }

    // The dialog shows while a peer is pending; confirming clears the pending peer first and then
    // removes it by device id.
    peerPendingRemove.value?.let { peer ->
        AlertDialog(
            onDismissRequest = { peerPendingRemove.value = null },
            containerColor = colors.card,
            text = { Text(stringResource(R.string.sync_remove_peer_confirm, peer.deviceName)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        peerPendingRemove.value = null
                        onRemovePeer(peer.deviceId)
                    },
                ) { Text(stringResource(R.string.action_remove), color = Color(0xFFC94A38)) }
            },
            dismissButton = {
                TextButton(onClick = { peerPendingRemove.value = null }) {
                    Text(stringResource(R.string.action_cancel), color = colors.inkDim)
                }
            },
        )
    }
}
