/*
 * Effect result that, on disposal, flags the shared Ref as disposed and resets both system bar
 * appearances to match the theme.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.jvm.internal.Ref

class StatusBarAppearanceDisposable(
    private val disposed: Ref.BooleanRef,
    private val insetsController: WindowInsetsControllerCompat?,
    private val isDarkTheme: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first, so any code holding the same Ref sees the effect has ended.
        disposed.element = true
        // Restore the system bar appearance that matches the app theme.
        insetsController?.apply {
            // Light bars, which use dark icons, apply whenever the theme is not dark.
            isAppearanceLightStatusBars = !isDarkTheme
            isAppearanceLightNavigationBars = !isDarkTheme
        }
    }
}
