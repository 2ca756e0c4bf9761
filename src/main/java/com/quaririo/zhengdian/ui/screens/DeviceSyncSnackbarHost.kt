/*
 * Draws snackbars from a SnackbarHostState that the caller owns and posts messages to.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class DeviceSyncSnackbarHost(
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke() {
        SnackbarHost(snackbarHostState)
    }
}
