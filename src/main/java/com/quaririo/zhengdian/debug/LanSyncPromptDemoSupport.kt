/*
 * Exposes the LAN sync prompt demo hooks in a disabled form: the availability flag is false and
 * both functions return null, so no launch or demo state is produced.
 */
package com.quaririo.zhengdian.debug

import android.content.Intent

import com.quaririo.zhengdian.data.sync.DiscoveryPromptState

internal object LanSyncPromptDemoSupport {
    val isDebugDemoAvailable: Boolean = false

    /** 演示功能不可用：始终返回 null。 */
    fun parseLaunchIntent(intent: Intent?): DebugLanSyncPromptLaunch? = null

    /** 演示功能不可用：始终返回 null。 */
    fun buildDemoState(launch: DebugLanSyncPromptLaunch): DiscoveryPromptState? = null
}
