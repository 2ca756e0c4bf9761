/*
 * Supplies the composable body for a BoxScope that draws a Scaffold with a transparent container,
 * so the box's earlier layers show through, and hands the Scaffold's content slot to
 * ScaffoldContent. All 21 constructor values are held only to be passed on to ScaffoldContent in
 * the same order. The State and MutableState holders are passed as holders, and this class reads
 * none of their values. The body must stay balanced: a skip returns before any trace call, and the
 * trace start and end are both guarded by the same check.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.data.update.AppUpdateDownloadState
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.ui.FontDownloadState
import com.quaririo.zhengdian.ui.ZhengdianViewModel

import java.time.YearMonth

/**
 * 屏幕背景之上的透明 Scaffold，内容交给 [ScaffoldContent]。
 */
class ScreenBackdropContent(
    private val navController: NavHostController,
    private val isMapRoute: Boolean,
    private val showBottomBar: Boolean,
    private val entries: List<EntryWithPhotos>,
    private val cities: CityDisplay,
    private val prefs: State<UserPreferences?>,
    private val highlightedEntryId: State<String?>,
    private val viewModel: ZhengdianViewModel,
    private val cityPresentation: CityPresentation,
    private val cityCache: CityLabelCache,
    private val citySurfaceVisible: Boolean,
    private val pairedPeerCount: State<Int>,
    private val wenkaiDownloadState: State<FontDownloadState?>,
    private val updateState: State<AppUpdateState?>,
    private val updateDownloadState: State<AppUpdateDownloadState?>,
    private val lanSyncState: State<LanSyncUiState?>,
    private val currentDestination: NavDestination?,
    private val triggerHaptic: () -> Unit,
    private val recapMonth: MutableState<YearMonth?>,
    private val showingPhotoSource: MutableState<Boolean>,
    private val showingStickerPhotoSource: MutableState<Boolean>
) : Function3<BoxScope, Composer, Int, Unit> {
    /**
     * Compose calls this with the box scope, the active composer and change flags; the scope
     * parameter itself is unused here.
     */
    override fun invoke(scope: BoxScope, composer: Composer, changed: Int) {
        // When bit 0 of changed is clear, bit 4 is set (17 is 0b10001 and 16 is 0b10000), and the
        // composer allows skipping, the group is skipped and its earlier output stays in place. No
        // trace was started on this path, so no end call is owed.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The trace start and end markers are emitted only while a trace is running, and the label
        // is a fixed string that names this composable for trace tools.
        if (isTraceInProgress()) {
            traceEventStart(
                400458045,
                changed,
                -1,
                "com.quaririo.zhengdian.ui.navigation.ZhengdianAppContent.<anonymous>.<anonymous>.<anonymous> (ZhengdianNavHost.kt:295)"
            )
        }
        // The content lambda is remembered under a fixed key with tracking enabled, so one wrapper
        // is reused across recompositions instead of being rebuilt. The cast gives it the
        // PaddingValues-taking type that Scaffold's content parameter expects.
        Scaffold(
            containerColor = Color.Transparent,
            content = rememberComposableLambda(
                -1761032500,
                true,
                ScaffoldContent(
                    navController,
                    isMapRoute,
                    showBottomBar,
                    entries,
                    cities,
                    prefs,
                    highlightedEntryId,
                    viewModel,
                    cityPresentation,
                    cityCache,
                    citySurfaceVisible,
                    pairedPeerCount,
                    wenkaiDownloadState,
                    updateState,
                    updateDownloadState,
                    lanSyncState,
                    currentDestination,
                    triggerHaptic,
                    recapMonth,
                    showingPhotoSource,
                    showingStickerPhotoSource
                )
            ) as @Composable (PaddingValues) -> Unit
        )
        // Closes the trace event opened above; the check is repeated so that the start and end
        // calls stay paired.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
