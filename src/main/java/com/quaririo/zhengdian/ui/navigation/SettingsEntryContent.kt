/*
 * Bridges the settings route to SettingsScreen by reading five State holders through delegated
 * properties and passing plain values plus callbacks. Ten callbacks are view model method
 * references. Three are lambdas: two drive the NavHostController by popping back or opening
 * "device_sync", and one calls checkForUpdates with false.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.data.update.AppUpdateDownloadState
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.ui.FontDownloadState
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.SettingsScreen

// 设置页路由内容：读取各项状态，并把 ViewModel 的操作接到 SettingsScreen
@Composable
internal fun SettingsEntryContent(
    viewModel: ZhengdianViewModel,
    entries: List<EntryWithPhotos>,
    navController: NavHostController,
    prefs: State<UserPreferences>,
    pairedPeerCount: State<Int>,
    wenkaiDownloadState: State<FontDownloadState>,
    updateState: State<AppUpdateState>,
    updateDownloadState: State<AppUpdateDownloadState>,
) {
    // Reading each State through by inside this composable subscribes to it, so a change to any of
    // them recomposes this function and passes fresh values down.
    val preferences by prefs
    val pairedCount by pairedPeerCount
    val fontDownloadState by wenkaiDownloadState
    val appUpdateState by updateState
    val appUpdateDownloadState by updateDownloadState
    // Arguments are positional, so their order must match SettingsScreen's parameter list exactly;
    // swapping two callbacks of the same type would still compile.
    SettingsScreen(
        entries,
        preferences,
        { navController.popBackStack() },
        viewModel::updateTextSettings,
        viewModel::updateSyncSettings,
        viewModel::updateFontFamily,
        viewModel::updateThemeMode,
        viewModel::updateReminderSettings,
        viewModel::exportArchiveToUri,
        viewModel::importArchiveFromUri,
        pairedCount,
        { navController.navigate("device_sync") },
        fontDownloadState,
        appUpdateState,
        appUpdateDownloadState,
        viewModel::downloadWenkai,
        { viewModel.checkForUpdates(false) },
        viewModel::startInAppUpdate,
        viewModel::dismissUpdate,
    )
}
