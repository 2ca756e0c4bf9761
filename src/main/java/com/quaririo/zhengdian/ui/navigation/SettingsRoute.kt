/*
 * Connects the settings screen to the view model. The caller supplies the entries, preferences,
 * paired-peer count and the font and update download states, and each screen callback forwards to
 * a view-model call. Back pops the navigation stack, and opening device sync navigates to
 * Routes.DEVICE_SYNC.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.data.update.AppUpdateDownloadState
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.ui.FontDownloadState
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.screens.SettingsScreen

// 设置页路由内容：把 ViewModel 的操作接到 SettingsScreen
@Composable
internal fun SettingsContent(
    viewModel: ZhengdianViewModel,
    entries: List<EntryWithPhotos>,
    navController: NavHostController,
    preferences: UserPreferences,
    pairedPeerCount: Int,
    wenkaiDownloadState: FontDownloadState,
    updateState: AppUpdateState,
    updateDownloadState: AppUpdateDownloadState,
) {
    // The update-check handler takes no argument and always calls checkForUpdates(false). Every
    // other view-model handler is a bound reference that receives the screen's arguments
    // unchanged, so its parameter types must match what SettingsScreen expects.
    SettingsScreen(
        entries = entries,
        preferences = preferences,
        onBack = { navController.popBackStack() },
        onAppearanceChange = viewModel::setAppearance,
        onFontStyleChange = viewModel::setFontStyle,
        onLanguageChange = viewModel::setLanguage,
        onWeekStartChange = viewModel::setWeekStart,
        onHapticsChange = viewModel::setHapticsEnabled,
        onExportArchive = viewModel::exportArchiveToUri,
        onImportArchive = viewModel::importArchiveFromUri,
        onClearCache = viewModel::clearCache,
        wenkaiDownloadState = wenkaiDownloadState,
        updateState = updateState,
        updateDownloadState = updateDownloadState,
        onDownloadWenkai = viewModel::downloadWenkaiFont,
        onCheckUpdate = { viewModel.checkForUpdates(false) },
        onStartInAppUpdate = viewModel::startInAppUpdate,
        onResetInAppUpdate = viewModel::resetInAppUpdateDownload,
        pairedPeerCount = pairedPeerCount,
        onOpenDeviceSync = { navController.navigate(Routes.DEVICE_SYNC) },
    )
}
