/*
 * Result of an update check; only Available carries data, the AppUpdateInfo found, while the other
 * states are singletons.
 */
package com.quaririo.zhengdian.data.update

sealed interface AppUpdateState {
    data object Idle : AppUpdateState
    data object Checking : AppUpdateState
    data object UpToDate : AppUpdateState
    data class Available(val info: AppUpdateInfo) : AppUpdateState
    data object Failed : AppUpdateState
}
