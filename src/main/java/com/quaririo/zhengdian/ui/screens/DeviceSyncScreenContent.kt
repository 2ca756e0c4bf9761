/*
 * Draws the device-sync card: a tappable device-name block that opens a rename dialog, a divider,
 * then two equal-width buttons for showing a pairing QR code and for scanning one. The composable
 * holds no state of its own. It reads LanSyncUiState only for display, and otherwise writes the
 * MutableState flags its caller passes in; the caller must watch those flags to actually show the
 * dialog, QR sheet or scanner. Camera permission is checked at tap time. If it is granted the
 * scanner opens directly; if not, the request goes through the supplied launcher, whose result
 * callback is not part of this function.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun DeviceSyncScreenContent(
    uiState: LanSyncUiState,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    showEditNameDialog: MutableState<Boolean>,
    editNameDraft: MutableState<String>,
    showingQrSheet: MutableState<Boolean>,
    scannerHasPermission: MutableState<Boolean>,
    showingScanner: MutableState<Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    onGenerateTicket: () -> Unit,
    triggerHaptic: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // clickable is applied before padding, so the whole padded block, hint text included, is
        // the tap target and shows the ripple.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    triggerHaptic()
                    // The draft is reset from the current name before the dialog flag flips, so
                    // each opening starts from the saved name rather than leftover text from an
                    // earlier cancelled edit.
                    editNameDraft.value = uiState.deviceName
                    showEditNameDialog.value = true
                }
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fixed 28dp box gives the icon a stable column width; the hint below is
                // indented 40dp, which is this 28dp plus the row's 12dp spacing, so the hint lines
                // up with the title text.
                Box(modifier = Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Outlined.PhoneAndroid,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colors.inkDim
                    )
                }
                Text(
                    stringResource(R.string.sync_device_name),
                    color = colors.ink,
                    style = typography.sectionTitle.copy(fontSize = 17.sp, lineHeight = 22.sp)
                )
                // The spacer and the name both take weight 1f, so they share the width left after
                // the icon, title and edit icon. With fill = false the name is never stretched,
                // and a long name is capped at its share and cut off with an ellipsis on one line.
                Spacer(Modifier.weight(1f))
                Text(
                    uiState.deviceName,
                    color = colors.inkDim,
                    style = typography.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Icon(
                    Icons.Outlined.Edit,
                    contentDescription = stringResource(R.string.sync_edit_device_name),
                    modifier = Modifier.size(16.dp),
                    tint = colors.inkFaint
                )
            }
            Text(
                stringResource(R.string.sync_lan_discoverable_hint),
                color = colors.inkFaint,
                style = typography.caption,
                modifier = Modifier.padding(start = 40.dp)
            )
        }

        // The 14dp start inset matches the block padding, so the divider begins where the content
        // does.
        HorizontalDivider(
            color = colors.line,
            modifier = Modifier.padding(start = 14.dp)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Unlike the scan button, this button has no enabled condition, so a new ticket can be
            // requested even while pairing is in progress.
            Button(
                onClick = {
                    triggerHaptic()
                    onGenerateTicket()
                    showingQrSheet.value = true
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                    contentColor = colors.onAccent
                ),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp)
            ) {
                Text(stringResource(R.string.sync_generate_pair_qr), style = typography.cta)
            }
            Button(
                onClick = {
                    triggerHaptic()
                    if (ContextCompat.checkSelfPermission(
                            context,
                            android.Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Both flags are set together only on this granted path.
                        scannerHasPermission.value = true
                        showingScanner.value = true
                    } else {
                        // On this path neither flag is set here. Whether the scanner opens
                        // afterwards depends on the launcher's result handling.
                        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !uiState.isPairingInProgress,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.cell,
                    contentColor = colors.ink
                ),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp)
            ) {
                Text(
                    when {
                        uiState.isPairingInProgress -> stringResource(R.string.sync_pairing_in_progress)
                        uiState.cameraPermissionDenied -> stringResource(R.string.sync_camera_permission_denied)
                        else -> stringResource(R.string.sync_scan_cta)
                    },
                    style = typography.cta
                )
            }
        }
    }
}
