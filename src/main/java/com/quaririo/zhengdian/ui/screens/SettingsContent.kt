/*
 * Renders the settings data card as one column of four tappable rows: device sync, export, import
 * and update check, separated by indented dividers. The caller owns every piece of state; busy
 * flags, the pending update dialog info and the manual-check flag arrive as MutableState, and
 * clicks either write those states or call the given launchers and callbacks. Export and
 * update-check clicks go through two private helpers that choose between two outcomes. The update
 * row's trailing slot is chosen from the current AppUpdateState, so it changes whenever the caller
 * passes a new state.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.update.AppUpdateInfo
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 设置页中的数据卡片：设备同步、导出、导入与检查更新四行。
 */
@Composable
internal fun SettingsContent(
    triggerHaptic: () -> Unit,
    onOpenDeviceSync: () -> Unit,
    colors: ZhengdianColors,
    entries: List<EntryWithPhotos>,
    scope: CoroutineScope,
    context: Context,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importDisabled: Boolean,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    updateState: AppUpdateState,
    onCheckUpdate: () -> Unit,
    typography: ShikeTypography,
    pairedPeerCount: Int,
    isExporting: MutableState<Boolean>,
    isImporting: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    exportDisabled: Boolean,
    updateDialogInfo: MutableState<AppUpdateInfo?>,
    manualUpdateCheckPending: MutableState<Boolean>,
    currentVersionLabel: String
) {
    // Each row uses the same 14dp horizontal and 13dp vertical padding, a 20dp leading icon and a
    // 12dp spacer, which the divider insets below depend on.
    Column(Modifier.padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Haptic feedback fires before the navigation callback, so the user feels the
                    // tap even if the callback replaces the screen at once.
                    triggerHaptic()
                    onOpenDeviceSync()
                }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.Sync,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.inkDim
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1f makes the title block take all the space left after the icons, pushing the
            // chevron to the end edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    stringResource(R.string.settings_device_sync),
                    color = colors.ink,
                    style = typography.sectionTitle.copy(fontSize = 17.sp, lineHeight = 22.sp)
                )
                // Zero peers gets its own string instead of a plural form, so the empty case can
                // read differently from a count.
                val subtitle = if (pairedPeerCount == 0) {
                    stringResource(R.string.device_sync_subtitle_empty)
                } else {
                    // The count is passed twice: the first selects the plural quantity form and
                    // the second fills the format argument, so 3 peers picks the "other" form and
                    // prints 3.
                    pluralStringResource(R.plurals.device_sync_paired_count, pairedPeerCount, pairedPeerCount)
                }
                Text(subtitle, color = colors.inkFaint, style = typography.caption)
            }
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.inkFaint
            )
        }
        // The 46dp start inset equals 14dp padding plus the 20dp icon plus the 12dp spacer, so the
        // line starts under the row text rather than under the icon.
        HorizontalDivider(Modifier.padding(start = 46.dp, end = 14.dp), color = colors.line)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !isExporting.value && !isImporting.value) {
                    // The entries list is passed on only so the helper can check whether it is
                    // empty.
                    exportClickAction(triggerHaptic, entries, scope, exportLauncher, snackbarHostState, context)
                }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When exportDisabled is set, only the colours change to the faint ink; clickability
            // here follows the two busy flags.
            Icon(
                Icons.Outlined.Upload,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (exportDisabled) colors.inkFaint else colors.inkDim
            )
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(R.string.action_export_journal),
                modifier = Modifier.weight(1f),
                color = if (exportDisabled) colors.inkFaint else colors.ink,
                style = typography.sectionTitle.copy(fontSize = 17.sp, lineHeight = 22.sp)
            )
            // The spinner fills the trailing slot only while isExporting is true; otherwise the
            // row has no trailing content.
            if (isExporting.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp
                )
            }
        }
        HorizontalDivider(Modifier.padding(start = 46.dp, end = 14.dp), color = colors.line)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !importDisabled) {
                    triggerHaptic()
                    // The picker receives two MIME types, so an archive shows up whether the
                    // storage provider labels it as zip or as generic binary data.
                    importLauncher.launch(arrayOf("application/zip", "application/octet-stream"))
                }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.Download,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (importDisabled) colors.inkFaint else colors.inkDim
            )
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(R.string.action_import_journal),
                modifier = Modifier.weight(1f),
                color = if (importDisabled) colors.inkFaint else colors.ink,
                style = typography.sectionTitle.copy(fontSize = 17.sp, lineHeight = 22.sp)
            )
            // The import spinner reads isImporting, which this code only reads and never sets.
            if (isImporting.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp
                )
            }
        }
        HorizontalDivider(Modifier.padding(start = 46.dp, end = 14.dp), color = colors.line)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = updateState !is AppUpdateState.Checking) {
                    checkUpdateClickAction(
                        triggerHaptic,
                        updateState,
                        onCheckUpdate,
                        updateDialogInfo,
                        manualUpdateCheckPending
                    )
                }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.SystemUpdateAlt,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.inkDim
            )
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(R.string.action_check_update),
                modifier = Modifier.weight(1f),
                color = colors.ink,
                style = typography.sectionTitle.copy(fontSize = 17.sp, lineHeight = 22.sp)
            )
            // Checking shows a spinner, Available shows a version pill, UpToDate shows a status
            // with the current version, and Idle or Failed show a plain chevron.
            when (updateState) {
                AppUpdateState.Checking -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = colors.accent,
                        strokeWidth = 2.dp
                    )
                }
                is AppUpdateState.Available -> {
                    // Clipping comes before the background so the accent colour is drawn in a
                    // circle shape, and the padding after it insets the text inside the pill.
                    Text(
                        stringResource(R.string.update_available_fmt, updateState.info.versionWithoutPrefix),
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(colors.accent)
                            .padding(horizontal = 9.dp, vertical = 3.dp),
                        color = colors.onAccent,
                        style = typography.caption.copy(fontWeight = FontWeight.SemiBold)
                    )
                }
                AppUpdateState.UpToDate -> {
                    // End alignment keeps the two caption lines flush with the row's right edge.
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            stringResource(R.string.update_up_to_date),
                            color = colors.inkFaint,
                            style = typography.caption
                        )
                        // The version label is drawn at 80 percent of the faint ink's alpha and at
                        // 11sp, so it reads as secondary to the status line above it.
                        Text(
                            currentVersionLabel,
                            color = colors.inkFaint.copy(alpha = 0.8f),
                            style = typography.caption.copy(fontSize = 11.sp)
                        )
                    }
                }
                // Idle and Failed share the chevron, so a failed check shows no distinct marker
                // here and the row stays tappable to retry.
                AppUpdateState.Idle, AppUpdateState.Failed -> {
                    Icon(
                        Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.inkFaint
                    )
                }
            }
        }
    }
}

// An empty journal shows a snackbar instead of opening the export file picker.
private fun exportClickAction(
    triggerHaptic: () -> Unit,
    entries: List<EntryWithPhotos>,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    state: SnackbarHostState,
    context: Context
) {
    // Haptic feedback fires before the emptiness check, so an empty journal still gives the same
    // tap feel.
    triggerHaptic()
    if (entries.isEmpty()) {
        // showSnackbar suspends until the message is dismissed, so it needs a coroutine; the
        // caller's scope is used because this helper is not composable.
        scope.launch {
            state.showSnackbar(context.getString(R.string.message_export_empty))
        }
    } else {
        // The name combines a fixed prefix with local time formatted as year, month, day, dash,
        // 24-hour hour and minute; two exports in the same minute get the same name.
        launcher.launch(
            "zhengdian-archive-" +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")) + ".zip"
        )
    }
}

// An already known update opens its dialog; otherwise a manual check is started.
private fun checkUpdateClickAction(
    triggerHaptic: () -> Unit,
    state: AppUpdateState,
    onCheckUpdate: () -> Unit,
    state1: MutableState<AppUpdateInfo?>,
    state2: MutableState<Boolean>
) {
    // Haptic feedback comes first in both branches.
    triggerHaptic()
    if (state is AppUpdateState.Available) {
        // Storing the known info is all that happens in this branch; onCheckUpdate is not called,
        // so no new check starts.
        state1.value = state.info
    } else {
        // The flag is set before onCheckUpdate runs, so it is already true if the callback changes
        // the update state synchronously.
        state2.value = true
        onCheckUpdate()
    }
}
