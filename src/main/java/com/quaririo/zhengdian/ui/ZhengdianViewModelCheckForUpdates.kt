package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.update.AppUpdateChecker
import com.quaririo.zhengdian.data.update.AppUpdateState

/**
 * A visible check shows Checking at once; a silent one leaves the state untouched until a result
 * arrives.
 */
suspend fun ZhengdianViewModel.checkForUpdates(silent: Boolean) {
    if (!silent) {
        _updateState.value = AppUpdateState.Checking
    }
    val result = AppUpdateChecker.check(28)
    // A silent check only surfaces an available update; otherwise it just clears a pending "checking" state.
    if (silent && result !is AppUpdateState.Available) {
        if (_updateState.value is AppUpdateState.Checking) {
            _updateState.value = AppUpdateState.Idle
        }
        return
    }
    _updateState.value = result
}
