/*
 * Hosts the whole Compose UI in one activity and works out light or dark mode: a debug launch's
 * theme override comes first, then the stored appearance preference, with SYSTEM resolved against
 * the device setting. That one result feeds both ZhengdianTheme and the system bar icon styles.
 * The bars stay transparent, and content is laid out under display cutouts. Two state-backed
 * fields hold debug launch requests, and effects forward each non-null request to the view model
 * when it changes.
 */
package com.quaririo.zhengdian

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quaririo.zhengdian.debug.DebugLanSyncPromptLaunch
import com.quaririo.zhengdian.debug.DebugQuickMotionLaunch
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.navigation.ZhengdianAppRoot
import com.quaririo.zhengdian.ui.theme.AppearancePreference
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

/**
 * 应用单一 Activity。
 *
 * 启用边到边显示，并按当前外观（调试覆盖优先，其次用户偏好）调整系统栏样式。
 */
class MainActivity : AppCompatActivity() {
    /**
     * Backed by Compose state, so assigning it recomposes the setContent block and re-keys the
     * matching LaunchedEffect.
     */
    private var debugQuickMotionLaunch by mutableStateOf<DebugQuickMotionLaunch?>(null)
    private var debugLanSyncPromptLaunch by mutableStateOf<DebugLanSyncPromptLaunch?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        applyDisplayCutoutEdgeToEdge()
        disableSystemBarContrastEnforcement()
        setContent {
            val viewModel: ZhengdianViewModel = viewModel()
            val prefs by viewModel.preferences.collectAsStateWithLifecycle()
            // Read once into locals so the theme override and the effect keys in this composition
            // see the same values.
            val activeDebugLaunch = debugQuickMotionLaunch
            val activePromptLaunch = debugLanSyncPromptLaunch
            // 调试启动参数中的主题覆盖优先于用户偏好
            val themeOverride = activeDebugLaunch?.themeOverride ?: activePromptLaunch?.themeOverride
            val appearance = themeOverride ?: prefs.appearance
            val systemDark = isSystemInDarkTheme()
            // Example: with SYSTEM while the device is in dark mode, isDark is true; LIGHT gives
            // false whatever the device setting.
            val isDark = when (appearance) {
                AppearancePreference.SYSTEM -> systemDark
                AppearancePreference.LIGHT -> false
                AppearancePreference.DARK -> true
            }
            // Keyed on the launch object, so it runs again only when a different launch is
            // assigned, not on every recomposition; null does nothing.
            LaunchedEffect(activeDebugLaunch) {
                activeDebugLaunch?.let { launch ->
                    viewModel.openDebugQuickMotionDemo(launch.mode)
                }
            }
            LaunchedEffect(activePromptLaunch) {
                activePromptLaunch?.let(viewModel::openDebugLanSyncPromptDemo)
            }
            // Keyed on isDark, so bar styles are re-applied only when the mode flips. With dark
            // style the icons are light, with light style they are dark, and the scrim is
            // transparent either way.
            DisposableEffect(isDark) {
                enableEdgeToEdge(
                    statusBarStyle = if (isDark) {
                        androidx.activity.SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        androidx.activity.SystemBarStyle.light(
                            Color.TRANSPARENT,
                            Color.TRANSPARENT,
                        )
                    },
                    navigationBarStyle = if (isDark) {
                        androidx.activity.SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        androidx.activity.SystemBarStyle.light(
                            Color.TRANSPARENT,
                            Color.TRANSPARENT,
                        )
                    },
                )
                // Called after enableEdgeToEdge so these window settings are the last ones
                // written.
                applyDisplayCutoutEdgeToEdge()
                disableSystemBarContrastEnforcement()
                // Nothing to undo; the effect is used only for its keyed re-run.
                onDispose { }
            }
            ZhengdianTheme(
                appearance = appearance,
                fontStyle = prefs.fontStyle,
            ) {
                ZhengdianAppRoot(viewModel, themeOverride)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return the newest one; it is not
        // otherwise handled here.
        setIntent(intent)
    }

    /**
     * On R and above, content extends into the cutout on every edge; on P and Q only on short
     * edges; below P nothing changes.
     */
    private fun applyDisplayCutoutEdgeToEdge() {
        val params = window.attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // With no inset types fitted, the window does not pad itself for the system bars, so
            // Compose content must handle insets.
            params.fitInsetsTypes = 0
        }
        // Writing the attributes back is what applies the changes to the window.
        window.attributes = params
    }

    private fun disableSystemBarContrastEnforcement() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Available from Q only; stops the system from adding its own scrim behind transparent
            // bars.
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
    }
}
