/*
 * Shows fullscreen modals either stacked in a shared host or, when no controller is provided, as a
 * full-width Dialog. PresentFullscreenModal registers one entry with the controller while it is in
 * composition and copies its latest parameters into that entry after each recomposition.
 * FullscreenModalHost draws the entries in list order, so the last one is on top; that top entry
 * gets the back key and sets the system bar icon colors. When the top-entry branch leaves
 * composition, bar icons go back to the theme unless the controller still reports showing or a
 * viewer is showing.
 */
package com.quaririo.zhengdian.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

/**
 * Defaults to null, so a tree without a provider takes the Dialog path in PresentFullscreenModal.
 */
val LocalFullscreenModalController: ProvidableCompositionLocal<FullscreenModalController?> =
    staticCompositionLocalOf<FullscreenModalController?> { null }

/**
 * 在正文内容上叠加全屏模态（[content] 承载全屏 UI）。
 *
 * 有 [LocalFullscreenModalController] 时交给 [FullscreenModalHost] 展示，
 * 否则退化为全屏 [Dialog]。
 *
 * @param lightSystemBars 浅色全屏内容时传 `true`，系统栏用深色图标；`false` 时用浅色图标。
 */
@Composable
fun PresentFullscreenModal(
    lightSystemBars: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    val controller = LocalFullscreenModalController.current
    if (controller != null) {
        // Remembered per controller, so the id is allocated once; a different controller yields a
        // new entry with a fresh id.
        val entry = remember(controller) {
            FullscreenModalEntry(
                id = controller.allocateId(),
                lightSystemBars = lightSystemBars,
                onDismiss = onDismiss,
                content = content,
            )
        }

        // Runs after every committed recomposition, so the host reads current parameters from the
        // same entry without detaching and re-attaching it.
        SideEffect {
            entry.lightSystemBars = lightSystemBars
            entry.onDismiss = onDismiss
            entry.content = content
        }

        // Keyed on controller and entry, so switching controllers removes the entry from the old
        // one before attaching it to the new one.
        DisposableEffect(controller, entry) {
            controller.attach(entry)
            onDispose { controller.remove(entry) }
        }
    } else {
        // No controller: full width from usePlatformDefaultWidth = false, and content drawn behind
        // the system bars because decorFitsSystemWindows is false.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            ConfigureFullscreenDialogWindow(lightSystemBars)
            content()
        }
    }
}

/**
 * 按栈顺序展示 [controller] 中的全屏模态，顶层模态拦截返回键并决定系统栏图标颜色；
 * 所有模态关闭后按 App 主题恢复系统栏。
 */
@Composable
fun FullscreenModalHost(
    controller: FullscreenModalController,
    /** 为 `true` 时本 Host 不写系统栏 */
    viewerShowing: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The last entry is the top one.
    val entries = controller.entries
    val topEntry = entries.lastOrNull()
    val isDark = ZhengdianTheme.isDark
    val view = LocalView.current
    val composeActivity = LocalContext.current

    if (topEntry != null) {
        // onDispose reads this holder, so it sees the current viewerShowing rather than the value
        // from when the effect started.
        val latestViewerShowing = rememberUpdatedState(viewerShowing)
        // Disposed when topEntry becomes null, which is when the bar reset in onDispose runs.
        DisposableEffect(view, composeActivity, isDark) {
            // Tries the view's context first, then the composition context.
            val activity = findHostActivity(view.context) ?: findHostActivity(composeActivity)
            val window = activity?.window
            val insetsController = window?.let {
                WindowCompat.getInsetsController(it, it.decorView)
            }

            onDispose {
                if (!controller.isShowing && !latestViewerShowing.value) {
                    insetsController?.apply {
                        // A light theme (isDark false) sets light bar appearance, which means dark
                        // icons.
                        isAppearanceLightStatusBars = !isDark
                        isAppearanceLightNavigationBars = !isDark
                    }
                }
            }
        }

        val activeLightBars = topEntry.lightSystemBars
        // Restarts whenever the top entry, its bar setting or the viewer flag changes; while the
        // viewer is showing, this host leaves the bars alone.
        LaunchedEffect(view, composeActivity, topEntry.id, activeLightBars, viewerShowing) {
            if (viewerShowing) return@LaunchedEffect
            val activity = findHostActivity(view.context) ?: findHostActivity(composeActivity)
                ?: return@LaunchedEffect
            val window = activity.window ?: return@LaunchedEffect
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)

            fun applyBars() {
                if (viewerShowing) return
                val top = controller.topEntry ?: return
                // Guards the posted call: if modal A posts and modal B becomes top before it runs,
                // A's colors do not overwrite B's.
                if (top.id != topEntry.id) return
                insetsController.apply {
                    isAppearanceLightStatusBars = activeLightBars
                    isAppearanceLightNavigationBars = activeLightBars
                }
            }

            // 立即应用一次，并在 decorView 的下一次消息循环中再应用一次。
            applyBars()
            window.decorView.post { applyBars() }
        }
    }

    if (entries.isNotEmpty()) {
        Box(modifier = modifier.fillMaxSize()) {
            entries.forEach { entry ->
                key(entry.id) {
                    // Only the top entry's handler is enabled, so one back press dismisses only
                    // the top modal.
                    BackHandler(enabled = topEntry?.id == entry.id && !viewerShowing) {
                        topEntry?.onDismiss?.invoke()
                    }

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(entry.id) {
                                // Each full-screen layer takes the touches that land on it and
                                // consumes every change in the final pass, after its content has
                                // handled them. The loop ends only when the coroutine is
                                // cancelled, which happens when the entry leaves or its id
                                // changes.
                                awaitPointerEventScope {
                                    while (true) {
                                        val event = awaitPointerEvent(PointerEventPass.Final)
                                        event.changes.forEach { change -> change.consume() }
                                    }
                                }
                            },
                    ) {
                        entry.content()
                    }
                }
            }
        }
    }
}

/**
 * Unwraps ContextWrapper layers until it reaches an Activity; any other context, such as an
 * application context, gives null.
 */
private tailrec fun findHostActivity(context: Context): Activity? =
    when (context) {
        is Activity -> context
        is ContextWrapper -> findHostActivity(context.baseContext)
        else -> null
    }
