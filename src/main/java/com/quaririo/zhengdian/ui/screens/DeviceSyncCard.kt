/*
 * Wraps the device sync screen content in a full-width rounded card, so a lazy list item can draw
 * it by calling the object. Every value it needs comes in through the constructor and is handed on
 * unchanged, so the card keeps no state of its own. The MutableState holders are owned by the
 * caller, so dialog, sheet, scanner and name-draft changes made inside the content are seen by the
 * caller.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class DeviceSyncCard(
    private val colors: ZhengdianColors,
    private val triggerHaptic: () -> Unit,
    private val editNameDraft: MutableState<String>,
    private val uiState: LanSyncUiState,
    private val showEditNameDialog: MutableState<Boolean>,
    private val typography: ShikeTypography,
    private val onGenerateTicket: () -> Unit,
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showingQrSheet: MutableState<Boolean>,
    private val scannerHasPermission: MutableState<Boolean>,
    private val showingScanner: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Each call emits one Surface: full width, 16dp corner radius, filled with the theme's
        // card colour.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = colors.card,
        ) {
            // Every constructor value goes through by name, so a new content parameter needs a
            // matching constructor field here.
            DeviceSyncScreenContent(
                triggerHaptic = triggerHaptic,
                editNameDraft = editNameDraft,
                uiState = uiState,
                colors = colors,
                showEditNameDialog = showEditNameDialog,
                typography = typography,
                onGenerateTicket = onGenerateTicket,
                context = context,
                cameraPermissionLauncher = cameraPermissionLauncher,
                showingQrSheet = showingQrSheet,
                scannerHasPermission = scannerHasPermission,
                showingScanner = showingScanner,
            )
        }
    }
}
