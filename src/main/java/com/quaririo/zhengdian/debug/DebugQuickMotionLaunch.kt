/*
 * Bundles a mode and an optional theme override for a quick-motion debug launch.
 */
package com.quaririo.zhengdian.debug

import com.quaririo.zhengdian.ui.theme.AppearancePreference

internal data class DebugQuickMotionLaunch(
    val mode: String,
    val themeOverride: AppearancePreference?,
)
