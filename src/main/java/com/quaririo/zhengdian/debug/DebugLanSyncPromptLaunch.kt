/*
 * Bundles the mode, peer name, peer platform and optional theme override for a LAN sync prompt
 * debug launch.
 */
package com.quaririo.zhengdian.debug

import com.quaririo.zhengdian.ui.theme.AppearancePreference

internal data class DebugLanSyncPromptLaunch(
    val mode: String,
    val peerName: String,
    val peerPlatform: String,
    val themeOverride: AppearancePreference?,
)
