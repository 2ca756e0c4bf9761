/*
 * Renders the settings card for backup and updates: a device-sync row, export and import rows, a
 * line with the current update state and a manual update-check row. isExporting and isImporting
 * are owned by the caller and only read here. While either is true, both transfer rows lose their
 * click action. The export click goes through SettingsActionLambda, and the import click opens the
 * document launcher directly. The update row calls onCheckUpdate and is blocked while
 * manualUpdateCheckPending is set.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.update.AppUpdateInfo
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
@Composable
private fun SettingsDataSection(
    entries: List<EntryWithPhotos>,
    colors: ZhengdianColors,
    isExporting: MutableState<Boolean>,
    isImporting: MutableState<Boolean>,
    triggerHaptic: () -> Unit,
    onOpenDeviceSync: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    updateState: AppUpdateState,
    onCheckUpdate: () -> Unit,
    typography: ShikeTypography,
    pairedPeerCount: Int,
    snackbarHostState: SnackbarHostState,
    updateDialogInfo: MutableState<AppUpdateInfo?>,
    manualUpdateCheckPending: MutableState<Boolean>,
    currentVersionLabel: String,
): Unit {
  // True when there is nothing to save or a transfer is running. For example, 3 entries with
  // isImporting true still gives true. Here it sets the export icon tint.
  val exportDisabled = entries.isEmpty() || isExporting.value || isImporting.value
  // Ignores the entry count, so import stays available when the list is empty.
  val importDisabled = isExporting.value || isImporting.value

  Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(18.dp),
      color = colors.card,
  ) {
    Column {
      Text(
          text = stringResource(R.string.settings_section_backup),
          style = typography.sectionTitle,
          color = colors.ink,
          modifier = Modifier.padding(top = 10.dp),
      )

      Spacer(Modifier.height(8.dp))

      // Always clickable, with a fixed status badge. The detail string formats pairedPeerCount, so
      // 2 paired peers fills its placeholder with 2.
      SettingsNavRow(
          title = stringResource(R.string.settings_device_sync),
          detail = stringResource(R.string.settings_device_sync_detail, pairedPeerCount),
          badgeText = stringResource(R.string.settings_device_sync_status),
          leadingIcon = {
            SettingsIconBadge(
                background = colors.cinnabarLight,
                tint = colors.cinnabar,
            ) {
              ShikeIcons.Devices(
                  modifier = Modifier.size(18.dp),
                  tint = colors.cinnabar,
              )
            }
          },
          leadingContentDescription = stringResource(R.string.settings_device_sync),
          colors = colors,
          onClick = {
            onOpenDeviceSync()
          },
          showDivider = false,
      )

      // Stands in for the row's own divider, which is turned off above. It is 0.5dp thick and
      // inset 68dp from the start and 18dp from the end.
      HorizontalDivider(
          modifier = Modifier
              .fillMaxWidth()
              .padding(start = 68.dp, end = 18.dp),
          color = colors.rule,
          thickness = 0.5.dp,
      )
      Spacer(Modifier.height(10.dp))
      Text(
          text = stringResource(R.string.backup_section_hint),
          style = typography.meta,
          color = colors.ink3,
          modifier = Modifier.padding(horizontal = 18.dp),
      )
      Spacer(Modifier.height(10.dp))
      // The icon greys out when exportDisabled is true. The click action is dropped only when
      // importDisabled is true, so with an empty list the row stays clickable and the lambda shows
      // the snackbar.
      SettingsNavRow(
          title = stringResource(R.string.settings_backup_export),
          detail = stringResource(R.string.settings_backup_export_note),
          badgeText = if (isExporting.value) stringResource(R.string.importing) else null,
          leadingIcon = {
            SettingsIconBadge(
                background = colors.cinnabarLight,
                tint = colors.cinnabar,
            ) {
              ShikeIcons.Download(
                  modifier = Modifier.size(18.dp),
                  tint = if (exportDisabled) colors.ink3 else colors.cinnabar,
              )
            }
          },
          leadingContentDescription = stringResource(R.string.settings_backup_export),
          colors = colors,
          onClick = if (importDisabled) null else {
            // Created again on each recomposition, so it captures the current entries list.
            // triggerHaptic is passed as the callback and fires before the empty check.
            SettingsActionLambda(triggerHaptic, entries, scope, exportLauncher, snackbarHostState, context)
          },
          modifier = Modifier.padding(horizontal = 0.dp),
          showDivider = true,
      )
      Spacer(Modifier.height(8.dp))
      // The badge appears only while isImporting is true, and the click action is removed whenever
      // either transfer runs.
      SettingsNavRow(
          title = stringResource(R.string.settings_backup_import),
          detail = stringResource(R.string.settings_backup_import_note),
          badgeText = if (isImporting.value) stringResource(R.string.importing) else null,
          leadingIcon = {
            SettingsIconBadge(
                background = colors.cinnabarLight,
                tint = colors.cinnabar,
            ) {
              ShikeIcons.Upload(
                  modifier = Modifier.size(18.dp),
                  tint = if (importDisabled) colors.ink3 else colors.cinnabar,
              )
            }
          },
          leadingContentDescription = stringResource(R.string.settings_backup_import),
          colors = colors,
          onClick = if (importDisabled) null else {
            {
              triggerHaptic()
              // The JSON type comes first; the wildcard also lets the user pick files that are not
              // tagged as JSON.
              importLauncher.launch(arrayOf("application/json", "*/*"))
            }
          },
          modifier = Modifier.padding(horizontal = 0.dp),
          showDivider = false,
      )

      Spacer(Modifier.height(6.dp))

      // This when is used as an argument with no else branch, so AppUpdateState must be sealed.
      // Adding a subtype will not compile until it gets a branch here. Each branch smart-casts to
      // read its own field, such as version, info.version, apkFileName or message.
      Text(
          text = stringResource(
              R.string.settings_update_status,
              when (updateState) {
                is AppUpdateState.Checking ->
                    stringResource(R.string.update_state_checking)
                is AppUpdateState.Downloading ->
                    stringResource(R.string.update_state_downloading, updateState.version)
                is AppUpdateState.Available ->
                    stringResource(R.string.update_state_available, updateState.info.version)
                is AppUpdateState.ReadyToInstall ->
                    stringResource(R.string.update_state_ready, updateState.apkFileName)
                is AppUpdateState.Failed ->
                    stringResource(R.string.update_state_failed, updateState.message)
                // Idle has no is check, so it is compared as a single object instance.
                AppUpdateState.Idle -> stringResource(R.string.update_state_idle)
              },
          ),
          modifier = Modifier.padding(start = 0.dp, bottom = 6.dp),
          style = typography.meta,
          color = colors.ink3,
      )

      // manualUpdateCheckPending controls three things at once: the checking badge, the grey icon
      // and the null click action. A second check therefore cannot start until the caller clears
      // the flag.
      SettingsNavRow(
          title = stringResource(R.string.settings_update),
          detail = stringResource(R.string.settings_update_detail, currentVersionLabel),
          badgeText = if (manualUpdateCheckPending.value)
            stringResource(R.string.update_state_checking)
          else
            null,
          leadingIcon = {
            SettingsIconBadge(
                background = colors.cinnabarLight,
                tint = colors.cinnabar,
            ) {
              ShikeIcons.Sun(
                  modifier = Modifier.size(18.dp),
                  tint = if (manualUpdateCheckPending.value) colors.ink3 else colors.cinnabar,
              )
            }
          },
          leadingContentDescription = stringResource(R.string.settings_update),
          colors = colors,
          onClick = if (manualUpdateCheckPending.value) null else {
            {
              // Only calls back; the pending flag is never set here.
              onCheckUpdate()
            }
          },
          modifier = Modifier.padding(horizontal = 0.dp),
          showDivider = true,
      )
    }
  }
}
