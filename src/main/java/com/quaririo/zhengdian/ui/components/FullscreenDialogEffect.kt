/*
 * Makes the platform window behind a Compose dialog draw edge to edge and sets whether its system
 * bar icons are light or dark. Each composable reaches that window by casting the LocalView's
 * parent to DialogWindowProvider, and does nothing when the cast fails. Window changes are applied
 * at once, again when the decor view attaches, and again in a posted runnable. A per-effect
 * disposed flag stops these late callbacks after the composable leaves. The fullscreen variant
 * also changes the hosting activity's bar appearance and restores it on dispose. The bottom-sheet
 * variant re-applies its bar appearance on every layout of the dialog's decor view.
 */
package com.quaririo.zhengdian.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Must be called from inside dialog content. It fills the screen with a transparent, undimmed
 * window and applies the bar appearance to both the dialog window and the activity window under
 * it.
 */
@Composable
fun ConfigureFullscreenDialogWindow(appBarLightContent: Boolean) {
    val view = LocalView.current
    val context = LocalContext.current
    // Keyed only on the view, so the window layout is set up once per dialog view and is not
    // redone when appBarLightContent changes.
    DisposableEffect(view) {
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        if (dialogWindow == null) {
            onDispose { }
        } else {
            val decorView = dialogWindow.decorView
            // Captured by the listener and by the posted runnable. Neither is cancelled on
            // dispose, so this flag is what keeps them from touching the window afterwards.
            var disposed = false
            applyFullscreenEdgeToEdgeLayout(dialogWindow)
            // Re-apply the layout once the dialog window is actually attached.
            var attachListener: View.OnAttachStateChangeListener? = null
            if (!decorView.isAttachedToWindow) {
                attachListener = object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        // Unregisters itself first, so the layout is re-applied at most once per
                        // effect.
                        v.removeOnAttachStateChangeListener(this)
                        if (!disposed) {
                            applyFullscreenEdgeToEdgeLayout(dialogWindow)
                        }
                    }

                    override fun onViewDetachedFromWindow(v: View) {}
                }
                decorView.addOnAttachStateChangeListener(attachListener)
            }
            // Runs after the current message, and asks for insets again only if the window is
            // attached by then. Views then receive insets that match the no-fit layout.
            decorView.post {
                if (!disposed && decorView.isAttachedToWindow) {
                    ViewCompat.requestApplyInsets(decorView)
                }
            }
            onDispose {
                disposed = true
                attachListener?.let { decorView.removeOnAttachStateChangeListener(it) }
            }
        }
    }

    // When appBarLightContent changes, the old effect's onDispose first restores the host's
    // values. This run then records those restored values as the new "previous" ones.
    DisposableEffect(view, appBarLightContent) {
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // Tries the view's own context first, then the composition's. findActivity unwraps
        // ContextWrapper layers in either one.
        val activity = view.context.findActivity() ?: context.findActivity()
        // The hosting activity's window, unless it is the dialog window itself.
        val activityWindow = activity?.window?.takeIf { it != dialogWindow }
        val activityController =
            activityWindow?.let { window ->
                WindowCompat.getInsetsController(window, window.decorView)
            }

        // Remembered so the host's bar appearance can be restored on dispose.
        val previousStatusLight = activityController?.isAppearanceLightStatusBars
        val previousNavLight = activityController?.isAppearanceLightNavigationBars

        var disposed = false

        // Writes the same flag to both status and navigation bars of the dialog window and of the
        // host window. A value of true asks for dark icons suited to light backgrounds.
        fun applySystemBarAppearance(window: Window?, controller: WindowInsetsControllerCompat?) {
            if (disposed) return
            if (window != null) {
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = appBarLightContent
                    isAppearanceLightNavigationBars = appBarLightContent
                }
            }
            controller?.apply {
                isAppearanceLightStatusBars = appBarLightContent
                isAppearanceLightNavigationBars = appBarLightContent
            }
        }

        applySystemBarAppearance(dialogWindow, activityController)
        // Applies the appearance again one message later. This is skipped when the dialog window
        // is null, and is a no-op if disposed.
        dialogWindow?.decorView?.post {
            applySystemBarAppearance(dialogWindow, activityController)
        }

        onDispose {
            disposed = true
            if (activityController != null) {
                previousStatusLight?.let { activityController.isAppearanceLightStatusBars = it }
                previousNavLight?.let {
                    activityController.isAppearanceLightNavigationBars = it
                }
            }
        }
    }
}

/**
 * Unlike the fullscreen variant, this keeps the sheet window's size, gravity and dim, applying
 * only the shared edge-to-edge attributes. It never touches the activity window.
 */
@Composable
fun ConfigureModalBottomSheetWindow(appBarLightContent: Boolean) {
    val view = LocalView.current
    // The listeners below live as long as the view. Reading this state lets them use the newest
    // value without restarting the effect.
    val latestAppBarLightContent = rememberUpdatedState(appBarLightContent)

    DisposableEffect(view) {
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        if (dialogWindow == null) {
            onDispose { }
        } else {
            val decorView = dialogWindow.decorView
            var disposed = false

            // Used for the first sync, the attach callback and the posted runnable, so all three
            // share the same disposed check.
            fun syncWindowAttributesAndBars(window: Window) {
                if (disposed) return
                applyCommonEdgeToEdgeWindowAttributes(window)
                applySheetSystemBarAppearance(window, latestAppBarLightContent.value)
            }

            syncWindowAttributesAndBars(dialogWindow)

            var attachListener: View.OnAttachStateChangeListener? = null
            if (!decorView.isAttachedToWindow) {
                attachListener = object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        v.removeOnAttachStateChangeListener(this)
                        syncWindowAttributesAndBars(dialogWindow)
                    }

                    override fun onViewDetachedFromWindow(v: View) {}
                }
                decorView.addOnAttachStateChangeListener(attachListener)
            }

            // Layout passes may reset the bar appearance, so it is re-applied on each one.
            val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (!disposed) {
                    applySheetSystemBarAppearance(dialogWindow, latestAppBarLightContent.value)
                }
            }
            // The layout listener is removed in onDispose. The attach listener is removed there
            // only if it was ever added.
            decorView.addOnLayoutChangeListener(layoutListener)

            decorView.post {
                if (!disposed && decorView.isAttachedToWindow) {
                    syncWindowAttributesAndBars(dialogWindow)
                }
            }

            onDispose {
                disposed = true
                attachListener?.let { decorView.removeOnAttachStateChangeListener(it) }
                decorView.removeOnLayoutChangeListener(layoutListener)
            }
        }
    }

    // Reacts to each appBarLightContent change straight away and once more after the next posted
    // message.
    DisposableEffect(view, appBarLightContent) {
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        if (dialogWindow == null) {
            onDispose { }
        } else {
            var disposed = false
            applySheetSystemBarAppearance(dialogWindow, appBarLightContent)
            dialogWindow.decorView.post {
                if (!disposed) {
                    applySheetSystemBarAppearance(dialogWindow, appBarLightContent)
                }
            }
            onDispose {
                disposed = true
            }
        }
    }

    // Runs after every successful recomposition. Repeating it is cheap because
    // applySheetSystemBarAppearance writes only values that differ.
    SideEffect {
        (view.parent as? DialogWindowProvider)?.window?.let { window ->
            applySheetSystemBarAppearance(window, appBarLightContent)
        }
    }
}

// Hides the enclosing dialog window's decor view while active and shows it again on dispose.
@Composable
fun HideDialogWindowWhile(active: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, active) {
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        val decorView = dialogWindow?.decorView
        decorView?.visibility = if (active) View.GONE else View.VISIBLE
        // Only the run that hid the window shows it again. For example, when active goes from true
        // to false, this dispose sets VISIBLE and the new run sets VISIBLE too.
        onDispose {
            if (active) {
                decorView?.visibility = View.VISIBLE
            }
        }
    }
}

/**
 * From Android Q onward this turns off the system's contrast scrims, so transparent bars stay
 * clear. Each flag is written only when it differs, which keeps the per-layout calls from making
 * redundant updates.
 */
private fun applySheetSystemBarAppearance(window: Window, lightSystemBars: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (window.isStatusBarContrastEnforced) {
            window.isStatusBarContrastEnforced = false
        }
        if (window.isNavigationBarContrastEnforced) {
            window.isNavigationBarContrastEnforced = false
        }
    }

    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (controller.isAppearanceLightStatusBars != lightSystemBars) {
        controller.isAppearanceLightStatusBars = lightSystemBars
    }
    if (controller.isAppearanceLightNavigationBars != lightSystemBars) {
        controller.isAppearanceLightNavigationBars = lightSystemBars
    }
}

/**
 * The window content is no longer fitted to system windows, and both bars are transparent and
 * drawn by the app. From P onward the window lays out into cutouts, using ALWAYS from R onward and
 * SHORT_EDGES before that. From R onward fitInsetsTypes is set to 0, so no inset type shrinks the
 * window.
 */
private fun applyCommonEdgeToEdgeWindowAttributes(window: Window) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.addFlags(
        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
    )
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }
    // Assigning the same LayoutParams object back to window.attributes is what makes the window
    // apply the changed fields.
    window.attributes =
        window.attributes.also { attrs ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attrs.layoutInDisplayCutoutMode =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    } else {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                attrs.fitInsetsTypes = 0
            }
        }
    // Asks the decor view to dispatch insets again, so views are laid out against the new
    // non-fitting layout.
    ViewCompat.requestApplyInsets(window.decorView)
}

/**
 * Makes the window cover the whole screen with a transparent background and no dim behind it. The
 * shared edge-to-edge attributes are applied last.
 */
private fun applyFullscreenEdgeToEdgeLayout(window: Window) {
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    window.setGravity(Gravity.FILL)
    window.setDimAmount(0f)
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    applyCommonEdgeToEdgeWindowAttributes(window)
}

/**
 * Walks down the baseContext chain until an Activity is found. It returns null as soon as it
 * reaches a context that is neither an Activity nor a ContextWrapper.
 */
private fun Context.findActivity(): Activity? {
    var context: Context = this
    while (true) {
        when (context) {
            is Activity -> return context
            is ContextWrapper -> context = context.baseContext
            else -> return null
        }
    }
}
