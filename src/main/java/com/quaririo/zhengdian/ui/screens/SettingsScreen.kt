/*
 * Renders the settings screen as one scrolling column of grouped rows, plus a cache-clear
 * confirmation and an in-app update dialog. Saved preferences and long-running work stay with the
 * caller: every choice is passed out through a callback, and the screen keeps only short-lived UI
 * state such as busy flags, the update dialog's target and a pending font selection. Three
 * LaunchedEffects turn changes in caller-owned state into UI actions. One opens the installer for
 * a ready APK, one reports the result of an update check the user started, and one applies the
 * downloadable font once it arrives. Export and import open system document pickers, then run the
 * suspend callbacks in the screen's coroutine scope and report each outcome in a snackbar.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Vibration
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.archive.ArchiveExportResult
import com.quaririo.zhengdian.data.archive.ArchiveImportResult
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.prefs.AppIconManager
import com.quaririo.zhengdian.data.prefs.AppLanguage
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.data.update.AppUpdateChecker
import com.quaririo.zhengdian.data.update.AppUpdateDownloadState
import com.quaririo.zhengdian.data.update.AppUpdateInfo
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.data.update.InstallLaunchOutcome
import com.quaririo.zhengdian.ui.FontDownloadState
import com.quaririo.zhengdian.ui.theme.AppearancePreference
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.loadBundledNotoSerif
import com.quaririo.zhengdian.ui.theme.loadOnDemandWenkaiOrNull
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Stateless toward preferences: every selected, checked or active flag is read from preferences or
 * the state parameters, so a change only shows on screen after the caller pushes new values back
 * in. Rows that change a preference call hapticCallback before their callback. Action and
 * navigation rows fire a platform LongPress haptic instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    entries: List<EntryWithPhotos>,
    preferences: UserPreferences,
    onBack: () -> Unit,
    onAppearanceChange: (AppearancePreference) -> Unit,
    onFontStyleChange: (FontStylePreference) -> Unit,
    onLanguageChange: (AppLanguage) -> Unit,
    onWeekStartChange: (WeekStartPreference) -> Unit,
    onHapticsChange: (Boolean) -> Unit,
    onExportArchive: suspend (Uri) -> Result<ArchiveExportResult>,
    onImportArchive: suspend (Uri) -> Result<ArchiveImportResult>,
    versionCode: Int = 0,
    onClearCache: () -> Unit = {},
    wenkaiDownloadState: FontDownloadState = FontDownloadState.Idle,
    updateState: AppUpdateState = AppUpdateState.Idle,
    updateDownloadState: AppUpdateDownloadState = AppUpdateDownloadState.Idle,
    onDownloadWenkai: () -> Unit = {},
    onCheckUpdate: () -> Unit = {},
    onStartInAppUpdate: (AppUpdateInfo) -> Unit = {},
    onResetInAppUpdate: () -> Unit = {},
    pairedPeerCount: Int = 0,
    onOpenDeviceSync: () -> Unit = {},
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHost = remember { SnackbarHostState() }
    val hapticCallback = rememberShikeHaptic()
    val haptic = LocalHapticFeedback.current
    val uriHandler = LocalUriHandler.current
    // Built once per composition with remember and no keys. The same literal arguments are passed
    // again to formatUpgradeTransition in the update dialog, so both places must change together.
    val currentVersionLabel =
        remember {
            AppUpdateChecker.formatVersion(
                "0.7.1",
                28,
            )
        }
    var showClearCacheConfirm by remember { mutableStateOf(false) }
    // True only while onExportArchive is running. The export row's click handler checks it, so a
    // second picker cannot be opened during an export.
    var isExporting by remember { mutableStateOf(false) }
    // Same guard as isExporting, for the import row and onImportArchive.
    var isImporting by remember { mutableStateOf(false) }
    // Set when the user taps the downloadable font card before it is Ready. The effect keyed on
    // wenkaiDownloadState consumes it and applies the font when the download completes.
    var pendingAutoSelectWenkai by remember { mutableStateOf(false) }
    // 进入设置页查一次当前图标，切换后再刷新，避免每次重组都查 PackageManager
    var currentIcon by remember { mutableStateOf(AppIconManager.currentIcon(context)) }
    // Non-null means the update dialog is showing, and it holds the release that the dialog
    // describes and downloads.
    var updateDialogInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    // Marks that the current check was started by a tap on the check-update row. Only then does a
    // change in updateState produce a dialog or snackbar, so state changes from other checks show
    // nothing here.
    var manualUpdateCheckPending by remember { mutableStateOf(false) }
    // Set when the last installer launch returned NEEDS_PERMISSION. It is shown in the dialog only
    // while the state is ReadyToInstall.
    var needsInstallPermissionHint by remember { mutableStateOf(false) }
    // The APK path that has already been auto-launched. Each dialog close and each new download
    // start clear it, so a fresh download launches the installer again.
    var autoLaunchedInstallerForPath by remember { mutableStateOf<String?>(null) }

    // 安装包就绪且对话框打开时，每个 APK 路径只自动拉起一次系统安装器
    LaunchedEffect(updateDownloadState, updateDialogInfo) {
        if (updateDialogInfo != null &&
            updateDownloadState is AppUpdateDownloadState.ReadyToInstall
        ) {
            // The smart cast to ReadyToInstall works here because updateDownloadState is a
            // function parameter and cannot change within this run.
            val apkPath = updateDownloadState.apkFile.absolutePath
            if (autoLaunchedInstallerForPath != apkPath) {
                autoLaunchedInstallerForPath = apkPath
                val outcome =
                    AppUpdateChecker.launchSystemInstaller(
                        context,
                        updateDownloadState.apkFile,
                    )
                // Any outcome other than NEEDS_PERMISSION clears the hint, so a launch that
                // succeeds removes a stale message.
                needsInstallPermissionHint = outcome == InstallLaunchOutcome.NEEDS_PERMISSION
            }
        }
    }

    // 主动检查结果回调 → 弹窗或 snackbar 一次
    LaunchedEffect(updateState, manualUpdateCheckPending) {
        if (manualUpdateCheckPending) {
            // After a snackbar the flag is cleared once it has shown: clearing it restarts this
            // effect, which would cancel the snackbar.
            when (val s = updateState) {
                is AppUpdateState.Available -> {
                    // Clearing the flag before opening the dialog is harmless here because nothing
                    // after it suspends.
                    manualUpdateCheckPending = false
                    updateDialogInfo = s.info
                }
                AppUpdateState.UpToDate -> {
                    // The message is the up-to-date string, then " · ", then the formatted version
                    // label.
                    snackbarHost.showSnackbar(
                        context.getString(
                            R.string.update_up_to_date,
                        ) + " · $currentVersionLabel",
                    )
                    manualUpdateCheckPending = false
                }
                AppUpdateState.Failed -> {
                    snackbarHost.showSnackbar(context.getString(R.string.update_check_failed))
                    manualUpdateCheckPending = false
                }
                AppUpdateState.Idle, AppUpdateState.Checking -> Unit
            }
        }
    }

    // 下载完成后才真正选中文楷
    LaunchedEffect(wenkaiDownloadState) {
        // Ready alone is not enough: without the pending flag, a download finishing for some other
        // reason would not switch the user's font.
        if (wenkaiDownloadState is FontDownloadState.Ready && pendingAutoSelectWenkai) {
            pendingAutoSelectWenkai = false
            hapticCallback()
            onFontStyleChange(FontStylePreference.WENKAI)
        }
    }

    // The bundled serif font is loaded once per context. It is the default card's family and the
    // fallback for the downloadable font.
    val defaultSerif = remember(context) { loadBundledNotoSerif(context) }
    // Recomputed when the download state changes. Before Ready, the card samples the default
    // serif. At Ready, it tries the downloaded font and falls back to the default if
    // loadOnDemandWenkaiOrNull returns null.
    val bodyFont =
        remember(context, wenkaiDownloadState) {
            if (wenkaiDownloadState is FontDownloadState.Ready) {
                loadOnDemandWenkaiOrNull(context) ?: defaultSerif
            } else {
                defaultSerif
            }
        }

    // 导出 launcher：CreateDocument 让用户选目标位置 + 建议文件名
    val exportLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/zip"),
        ) { uri: Uri? ->
            if (uri != null) {
                // The coroutine comes from rememberCoroutineScope, so it is cancelled when this
                // screen leaves composition.
                scope.launch {
                    isExporting = true
                    val result = onExportArchive(uri)
                    isExporting = false
                    // On success, the message uses photoFileCount. On failure, it uses the
                    // exception message, or the exception's simple class name when the message is
                    // null.
                    val msg =
                        result.fold(
                            onSuccess = {
                                context.getString(
                                    R.string.archive_export_success,
                                    it.photoFileCount,
                                )
                            },
                            onFailure = {
                                context.getString(
                                    R.string.archive_export_failed,
                                    it.message ?: it.javaClass.simpleName,
                                )
                            },
                        )
                    snackbarHost.showSnackbar(msg)
                }
            }
        }

    // 导入 launcher：OpenDocument 让用户选 zip
    val importLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri: Uri? ->
            if (uri != null) {
                // The accepted MIME types are passed when the import row launches the picker. As
                // with export, a cancelled pick returns null and is ignored.
                scope.launch {
                    isImporting = true
                    val result = onImportArchive(uri)
                    isImporting = false
                    // On success, the message reports both the imported count and the number
                    // skipped as duplicates.
                    val msg =
                        result.fold(
                            onSuccess = {
                                "已导入 ${it.importedCount} 条记录 · 跳过 ${it.skippedDuplicateCount} 条"
                            },
                            onFailure = {
                                "导入失败: ${it.message ?: it.javaClass.simpleName}"
                            },
                        )
                    snackbarHost.showSnackbar(msg)
                }
            }
        }

    // With zero contentWindowInsets, the inner padding covers only the top bar, not the system
    // bars.
    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.settings_title),
                        style = typography.sectionTitle,
                        color = colors.ink,
                    )
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        navigationIconContentColor = colors.ink,
                    ),
                navigationIcon = {
                    IconButton(
                        onClick = {
                            hapticCallback()
                            onBack()
                        },
                    ) {
                        Icon(Icons.Outlined.ChevronLeft, contentDescription = null)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { inner ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .verticalScroll(rememberScrollState()),
        ) {
            // The group header text is uppercased at render time. This only affects scripts that
            // have letter case.
            Text(
                text = stringResource(R.string.settings_group_preferences).uppercase(),
                style = typography.caption.copy(fontSize = 9.sp, letterSpacing = 0.18.sp),
                color = colors.ink,
                modifier = Modifier.padding(start = 22.dp, bottom = 8.dp, top = 6.dp),
            )

            // ── B+C. 偏好组（外观 / 显示 / 反馈） ──
            SettingsGroup {
                // ── B. 外观：主题模式 + 字体 ────────────────
                SettingsLabel(text = stringResource(R.string.settings_section_appearance))

                // Three equal-weight cells split the row width into thirds. Exactly one is
                // highlighted, by comparing each value with preferences.appearance.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp, vertical = 6.dp),
                ) {
                    SkButton.SegCell(
                        label = stringResource(R.string.settings_appearance_auto),
                        selected = preferences.appearance == AppearancePreference.SYSTEM,
                        onClick = {
                            hapticCallback()
                            onAppearanceChange(AppearancePreference.SYSTEM)
                        },
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    SkButton.SegCell(
                        label = stringResource(R.string.settings_appearance_light),
                        selected = preferences.appearance == AppearancePreference.LIGHT,
                        onClick = {
                            hapticCallback()
                            onAppearanceChange(AppearancePreference.LIGHT)
                        },
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    SkButton.SegCell(
                        label = stringResource(R.string.settings_appearance_dark),
                        selected = preferences.appearance == AppearancePreference.DARK,
                        onClick = {
                            hapticCallback()
                            onAppearanceChange(AppearancePreference.DARK)
                        },
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.weight(1f),
                    )
                }

                // 字体样式：文楷需先下载，下载完成后自动应用
                SettingsRow(
                    leadingIcon = null,
                    title = stringResource(R.string.settings_font_style),
                    right = {},
                    anchorStart = true,
                    contentBelow = {},
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The bundled font is always available, so this card always gets Ready and
                    // never shows a download icon.
                    SettingsFontSampleCard(
                        label = stringResource(R.string.settings_font_style_default),
                        family = defaultSerif,
                        isActive = preferences.fontStyle == FontStylePreference.NOTO_SERIF,
                        downloadState = FontDownloadState.Ready,
                        onClick = {
                            hapticCallback()
                            onFontStyleChange(FontStylePreference.NOTO_SERIF)
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // A tap acts according to the download state: Ready selects the font at once;
                    // Idle or Failed marks the selection pending and starts the download; taps
                    // during Downloading are ignored.
                    SettingsFontSampleCard(
                        label = stringResource(R.string.settings_font_style_wenkai),
                        family = bodyFont,
                        isActive = preferences.fontStyle == FontStylePreference.WENKAI,
                        downloadState = wenkaiDownloadState,
                        onClick = {
                            when (wenkaiDownloadState) {
                                is FontDownloadState.Ready -> {
                                    hapticCallback()
                                    onFontStyleChange(FontStylePreference.WENKAI)
                                }

                                FontDownloadState.Idle, is FontDownloadState.Failed -> {
                                    hapticCallback()
                                    pendingAutoSelectWenkai = true
                                    onDownloadWenkai()
                                }

                                FontDownloadState.Downloading -> Unit
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                }

                Spacer(Modifier.height(14.dp))

                // ── B. 显示：语言 + 周起始
                val languageLabel =
                    stringResource(
                        when (preferences.language) {
                            AppLanguage.EN -> R.string.settings_lang_en
                            else -> R.string.settings_lang_zh
                        },
                    )
                // Pairs of a label and its action, in the order the dropdown shows them. Each
                // action gives haptic feedback and then reports the chosen language.
                val languageOptions =
                    listOf(
                        stringResource(R.string.settings_lang_zh) to {
                            hapticCallback()
                            onLanguageChange(AppLanguage.ZH_HANS)
                        },
                        stringResource(R.string.settings_lang_en) to {
                            hapticCallback()
                            onLanguageChange(AppLanguage.EN)
                        },
                    )
                SettingsDropdownRow(
                    leadingIcon = Icons.Outlined.Translate,
                    title = stringResource(R.string.settings_language),
                    selection = languageLabel,
                    options = languageOptions,
                )

                // 周起始日：两个选项直接平铺，一次点击切换
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 8.dp),
                ) {
                    Text(
                        text = stringResource(R.string.settings_week_start),
                        style =
                            typography.caption.copy(
                                fontSize = 9.sp,
                                letterSpacing = 0.2.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        color = colors.ink,
                    )
                    Text(
                        text = stringResource(R.string.settings_week_start_desc),
                        style = typography.caption.copy(fontSize = 10.sp),
                        color = colors.inkDim,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Two equal-width cells. The highlighted one is whichever matches
                        // preferences.weekStart.
                        SkButton.SegCell(
                            label = stringResource(R.string.settings_week_start_sunday),
                            selected = preferences.weekStart == WeekStartPreference.SUNDAY,
                            onClick = {
                                hapticCallback()
                                onWeekStartChange(WeekStartPreference.SUNDAY)
                            },
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        SkButton.SegCell(
                            label = stringResource(R.string.settings_week_start_monday),
                            selected = preferences.weekStart == WeekStartPreference.MONDAY,
                            onClick = {
                                hapticCallback()
                                onWeekStartChange(WeekStartPreference.MONDAY)
                            },
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // ── C. 反馈：触觉 + 应用图标 ───────────
                SettingsLabel(text = stringResource(R.string.settings_section_feedback))
                // The platform LongPress haptic fires before onHapticsChange, so this tap is not
                // tied to the haptics setting it toggles.
                SettingsSwitchRow(
                    title = stringResource(R.string.settings_haptics),
                    subtitle = stringResource(R.string.settings_haptics_desc),
                    leadingIcon = Icons.Outlined.Vibration,
                    checked = preferences.hapticsEnabled,
                    onCheckedChange = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onHapticsChange(it)
                    },
                )

                // 切换成功后重新读取当前图标；失败时提示
                AppIconPicker(
                    currentIconKey = currentIcon,
                    onSelect = { option ->
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val ok = AppIconManager.applyIcon(context, option)
                        if (ok) {
                            currentIcon = AppIconManager.currentIcon(context)
                        } else {
                            // showSnackbar suspends, and onSelect is a plain callback, so the
                            // failure message is shown from a launched coroutine.
                            scope.launch {
                                snackbarHost.showSnackbar(
                                    context.getString(
                                        R.string.settings_app_icon_switch_failed,
                                    ),
                                )
                            }
                        }
                    },
                    modifier = Modifier.padding(start = 18.dp, end = 18.dp, top = 12.dp),
                )
            }

            Text(
                text = stringResource(R.string.settings_group_data).uppercase(),
                style = typography.caption.copy(fontSize = 9.sp, letterSpacing = 0.18.sp),
                color = colors.ink,
                modifier = Modifier.padding(start = 22.dp, bottom = 8.dp, top = 6.dp),
            )

            // ── D. 我的数据：导入 / 导出 / 清除 ──
            SettingsGroup {
                // The count is entries.size, which is the only use of entries on this screen.
                Text(
                    text = "共 ${entries.size} 条记录",
                    style = typography.body.copy(fontSize = 13.sp),
                    color = colors.ink,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
                )

                // 设备同步：副标题是已配对设备数，没有时单独一句
                SettingsRow(
                    leadingIcon = Icons.Outlined.Sync,
                    title = stringResource(R.string.settings_device_sync),
                    subtitle = if (pairedPeerCount == 0) {
                        stringResource(R.string.device_sync_subtitle_empty)
                    } else {
                        // pairedPeerCount is passed twice: once to choose the plural form and once
                        // to fill the placeholder. For example, 3 selects the "other" form and
                        // shows 3.
                        pluralStringResource(R.plurals.device_sync_paired_count, pairedPeerCount, pairedPeerCount)
                    },
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onOpenDeviceSync()
                    },
                    right = { SettingsArrow() },
                )
                SettingsRow(
                    leadingIcon = Icons.Outlined.FileUpload,
                    title = stringResource(R.string.archive_export_title),
                    onClick = {
                        if (!isExporting) {
                            // Taps are ignored while an export is running.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            val now = LocalDate.now()
                            // The suggested name is "shike-" plus today's local date formatted as
                            // yyyyMMdd, with a .stk extension. The document itself is created with
                            // the zip MIME type.
                            exportLauncher.launch(
                                "shike-${now.format(DateTimeFormatter.ofPattern("yyyyMMdd"))}.stk",
                            )
                        }
                    },
                    right = { SettingsArrow() },
                )
                SettingsRow(
                    leadingIcon = Icons.Outlined.FileDownload,
                    title = stringResource(R.string.archive_import_title),
                    subtitle = stringResource(R.string.archive_import_subtitle),
                    onClick = {
                        if (!isImporting) {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // The picker is filtered to application/zip.
                            importLauncher.launch(arrayOf("application/zip"))
                        }
                    },
                    right = { SettingsArrow() },
                )
                // This row only opens the confirmation dialog. onClearCache runs only from that
                // dialog's confirm button.
                SettingsRow(
                    leadingIcon = Icons.Outlined.DeleteOutline,
                    title = "清除临时缓存",
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        showClearCacheConfirm = true
                    },
                    right = { SettingsArrow() },
                )
            }

            // ── F. 版本卡 ────────────────────
            Text(
                text = stringResource(R.string.settings_group_about).uppercase(),
                style = typography.caption.copy(fontSize = 9.sp, letterSpacing = 0.18.sp),
                color = colors.ink,
                modifier = Modifier.padding(start = 22.dp, bottom = 8.dp, top = 6.dp),
            )
            SettingsGroup {
                // If a release is already known to be Available, the tap reopens the dialog
                // without checking again. Otherwise it sets the pending flag and then asks for a
                // check, so the effect reports the result.
                SettingsRow(
                    title = stringResource(R.string.settings_check_update),
                    subtitle = currentVersionLabel,
                    leadingIcon = Icons.Outlined.Refresh,
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val state = updateState
                        if (state is AppUpdateState.Available) {
                            updateDialogInfo = state.info
                        } else {
                            manualUpdateCheckPending = true
                            onCheckUpdate()
                        }
                    },
                    showSep = false,
                )
                SettingsRow(
                    title = stringResource(R.string.about_open_source),
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        uriHandler.openUri("https://code.example/zhengdian")
                    },
                    right = { SettingsArrow() },
                )
                SettingsRow(
                    title = stringResource(R.string.about_privacy),
                    subtitle = stringResource(R.string.about_privacy_subtitle),
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        uriHandler.openUri("https://code.example/zhengdian/PRIVACY.md")
                    },
                    right = { SettingsArrow() },
                )
            }
        }

        // The dialog is drawn inside the Scaffold's content lambda and closes on outside tap, on
        // cancel, and after confirming.
        if (showClearCacheConfirm) {
            AlertDialog(
                onDismissRequest = { showClearCacheConfirm = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showClearCacheConfirm = false
                            onClearCache()
                        },
                    ) { Text("清除", color = colors.accent) }
                },
                dismissButton = {
                    TextButton(onClick = { showClearCacheConfirm = false }) {
                        Text("取消", color = colors.inkDim)
                    }
                },
                text = { Text("清除临时缓存？") },
            )
        }
    }

    // ── 更新对话框 ──────────────────────
    val updateInfo = updateDialogInfo
    // The update dialog sits outside the Scaffold and stays up as long as updateDialogInfo is
    // non-null.
    if (updateInfo != null) {
        // While downloading or verifying, the dialog refuses outside dismissal, disables the
        // confirm button and hides the browser link.
        val isBusyDownloading =
            updateDownloadState is AppUpdateDownloadState.Downloading ||
                updateDownloadState is AppUpdateDownloadState.Verifying
        AlertDialog(
            onDismissRequest = {
                // 下载 / 校验中不允许关闭
                if (!isBusyDownloading) {
                    // This reset also appears in the Later button and the browser link. All three
                    // clear the dialog, the hint and the auto-launch record, then call
                    // onResetInAppUpdate.
                    updateDialogInfo = null
                    needsInstallPermissionHint = false
                    autoLaunchedInstallerForPath = null
                    onResetInAppUpdate()
                }
            },
            confirmButton = {
                when (updateDownloadState) {
                    is AppUpdateDownloadState.ReadyToInstall -> {
                        // Lets the user start the installer again, for example after granting
                        // install permission. It recomputes the hint from the new outcome.
                        TextButton(
                            onClick = {
                                needsInstallPermissionHint =
                                    AppUpdateChecker.launchSystemInstaller(
                                        context,
                                        updateDownloadState.apkFile,
                                    ) == InstallLaunchOutcome.NEEDS_PERMISSION
                            },
                        ) { Text(stringResource(R.string.update_install_now), color = colors.accent) }
                    }
                    is AppUpdateDownloadState.Downloading, AppUpdateDownloadState.Verifying -> {
                        // A disabled placeholder that shows download progress in place of an
                        // action.
                        TextButton(
                            onClick = {},
                            enabled = false,
                        ) { Text(stringResource(R.string.update_downloading), color = colors.inkDim) }
                    }
                    AppUpdateDownloadState.Idle, is AppUpdateDownloadState.Failed -> {
                        // Clears the hint and the auto-launch record before starting, so the
                        // installer opens automatically once for the new APK.
                        TextButton(
                            onClick = {
                                needsInstallPermissionHint = false
                                autoLaunchedInstallerForPath = null
                                onStartInAppUpdate(updateInfo)
                            },
                        ) { Text(stringResource(R.string.update_download_now), color = colors.accent) }
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        updateDialogInfo = null
                        needsInstallPermissionHint = false
                        autoLaunchedInstallerForPath = null
                        onResetInAppUpdate()
                    },
                ) { Text(stringResource(R.string.update_later), color = colors.inkDim) }
            },
            title = {
                Text(
                    stringResource(R.string.update_dialog_title, updateInfo.tag),
                    style = typography.sectionTitle,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Uses the same literal arguments as the version label at the top of the
                    // screen.
                    Text(
                        AppUpdateChecker.formatUpgradeTransition("0.7.1", 28, updateInfo),
                        style = typography.caption.copy(fontWeight = FontWeight.Medium),
                        color = colors.inkDim,
                    )
                    if (updateInfo.notes.isNotEmpty()) {
                        // Each release note is shown as its own line, prefixed with a bullet.
                        updateInfo.notes.forEach { note ->
                            Text(
                                "· $note",
                                style = typography.body.copy(fontSize = 14.sp, lineHeight = 21.sp),
                                color = colors.ink,
                            )
                        }
                    }
                    when (updateDownloadState) {
                        is AppUpdateDownloadState.Downloading -> {
                            // Converts progress to a whole percent, clamped to 0–100. For example,
                            // 0.427 becomes 42.7 and then 42; 1.2 would give 120, clamped to 100.
                            val pct = (updateDownloadState.progress * 100f).toInt().coerceIn(0, 100)
                            Spacer(Modifier.height(4.dp))
                            // The bar clamps its own progress to 0..1 as well, so out-of-range
                            // values cannot overdraw it.
                            LinearProgressIndicator(
                                progress = { updateDownloadState.progress.coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                                color = colors.accent,
                                trackColor = colors.cell,
                                drawStopIndicator = {},
                            )
                            Text(
                                stringResource(R.string.update_downloading_fmt, pct.toString()),
                                style = typography.caption,
                                color = colors.inkDim,
                            )
                        }
                        // Verifying has no progress value, so an indeterminate bar is shown
                        // instead.
                        AppUpdateDownloadState.Verifying -> {
                            Spacer(Modifier.height(4.dp))
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                                color = colors.accent,
                                trackColor = colors.cell,
                            )
                            Text(
                                stringResource(R.string.update_verifying),
                                style = typography.caption,
                                color = colors.inkDim,
                            )
                        }
                        is AppUpdateDownloadState.ReadyToInstall -> {
                            // Shown only after an install launch reported NEEDS_PERMISSION.
                            if (needsInstallPermissionHint) {
                                Text(
                                    stringResource(R.string.update_allow_install_hint),
                                    style = typography.caption,
                                    color = colors.accent,
                                )
                            }
                        }
                        is AppUpdateDownloadState.Failed -> {
                            // Failure is shown as text only. The confirm button in this state
                            // offers the download again.
                            Text(
                                stringResource(R.string.update_download_failed),
                                style = typography.caption,
                                color = colors.accent,
                            )
                        }
                        // Idle adds nothing beyond the version line and the notes.
                        AppUpdateDownloadState.Idle -> Unit
                    }
                    // 改用浏览器下载：关闭对话框并打开发布页
                    if (!isBusyDownloading) {
                        Text(
                            stringResource(R.string.update_action_browser),
                            modifier =
                                Modifier
                                    .padding(top = 2.dp)
                                    .clickable {
                                        // The URL is read before the dialog state is reset, and
                                        // the dialog is closed before the browser opens.
                                        val url = updateInfo.preferredOpenUrl
                                        updateDialogInfo = null
                                        needsInstallPermissionHint = false
                                        autoLaunchedInstallerForPath = null
                                        onResetInAppUpdate()
                                        // A missing browser or a URL the handler rejects is
                                        // ignored, so the tap just closes the dialog.
                                        try {
                                            uriHandler.openUri(url)
                                        } catch (_: ActivityNotFoundException) {
                                        } catch (_: IllegalArgumentException) {
                                        }
                                    },
                            color = colors.inkFaint,
                            style = typography.caption,
                        )
                    }
                }
            },
            containerColor = colors.card,
            titleContentColor = colors.ink,
            textContentColor = colors.inkDim,
        )
    }
}

/**
 * 字体预览卡片：用对应字体渲染应用名，下方为说明文字；右上角按下载状态显示下载图标或进度。
 * 下载失败时说明文字改为重试提示。
 */
@Composable
private fun SettingsFontSampleCard(
    label: String,
    family: FontFamily,
    isActive: Boolean,
    downloadState: FontDownloadState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same theme lookups as the main screen. The shape is shared by the clip and the active border
    // so their corners match.
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters. clip comes before background so the fill is rounded, the border is
    // added only when active, clickable comes after clip so its ripple stays inside the corners,
    // and padding comes last so the whole card is tappable.
    Column(
        modifier =
            modifier
                .clip(shape)
                .background(colors.cell)
                // 选中态 1.5dp accent 描边
                .then(
                    if (isActive) {
                        Modifier.border(1.5.dp, colors.accent, shape)
                    } else {
                        Modifier
                    },
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // 标题行：字体样例 + 状态图标（Idle / Failed → CloudDownload，Downloading → 进度圈，Ready → 无）
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
        ) {
            // The sample text is the app name drawn in the given family. It is limited to one line
            // so both cards keep the same height.
            androidx.compose.material3.Text(
                text = stringResource(R.string.app_name),
                style =
                    typography.sectionTitle.copy(
                        fontSize = 18.sp,
                        fontFamily = family,
                        lineHeight = 22.sp,
                    ),
                color = colors.ink,
                maxLines = 1,
            )
            // Idle and Failed show the same icon. Only the caption below tells them apart.
            when (downloadState) {
                FontDownloadState.Idle -> {
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Outlined.CloudDownload,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.accent,
                    )
                }

                FontDownloadState.Downloading -> {
                    androidx.compose.material3.CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = colors.accent,
                        strokeWidth = 2.dp,
                    )
                }

                is FontDownloadState.Failed -> {
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Outlined.CloudDownload,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.accent,
                    )
                }

                FontDownloadState.Ready -> Unit
            }
        }
        // 描述行：失败时改为重试提示
        val failedNow = downloadState is FontDownloadState.Failed
        // The caption uses the accent color when failed or active, and semibold weight only when
        // active.
        androidx.compose.material3.Text(
            text =
                if (failedNow) {
                    stringResource(R.string.font_download_failed_retry)
                } else {
                    label
                },
            style =
                typography.caption.copy(
                    fontSize = 11.sp,
                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                ),
            color = if (failedNow || isActive) colors.accent else colors.inkDim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
