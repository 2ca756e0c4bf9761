/*
 * Switches the launcher icon by toggling which activity-alias of this package is enabled, using
 * AppIconOption to build each alias's full class name. currentIcon scans the options in
 * declaration order and reports the first one whose state is explicitly ENABLED, otherwise EGG.
 * applyIcon enables the target first and then disables every other option, always with
 * DONT_KILL_APP so the running process is kept; any exception turns into false.
 */
package com.quaririo.zhengdian.data.prefs

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * App 图标切换工具。
 *
 * 仅通过 packageManager 的 componentEnabledSetting 切换 8 个可选 activity-alias。
 */
object AppIconManager {

    /** 当前已启用的图标。若没有任何已知 alias 启用（异常状态），fallback EGG。 */
    fun currentIcon(context: Context): AppIconOption {
        val pm = context.packageManager
        val packageName = context.packageName
        return AppIconOption.entries.firstOrNull { option ->
            val component = ComponentName(packageName, option.fullAliasName(packageName))
            // Only an explicitly set ENABLED state matches: an alias never touched by
            // setComponentEnabledSetting reports the default state, so before the first applyIcon
            // this returns EGG.
            pm.getComponentEnabledSetting(component) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } ?: AppIconOption.EGG
    }

    /** 切换到目标图标：启用选中 alias，禁用其它。返回 true = 成功。 */
    fun applyIcon(context: Context, target: AppIconOption): Boolean {
        val pm = context.packageManager
        val packageName = context.packageName
        // If a call throws partway, the target and any options not yet reached keep their current
        // states, and false is returned.
        return runCatching {
            // 先启用 target
            val targetComponent = ComponentName(packageName, target.fullAliasName(packageName))
            // Enabling before disabling means that at each step after this call at least the
            // target is enabled.
            pm.setComponentEnabledSetting(
                targetComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            // 再禁用其它项
            AppIconOption.entries.forEach { option ->
                if (option != target) {
                    val component = ComponentName(packageName, option.fullAliasName(packageName))
                    pm.setComponentEnabledSetting(
                        component,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP,
                    )
                }
            }
            true
        }.getOrDefault(false)
    }
}
