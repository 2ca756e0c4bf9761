/*
 * Stores a newly chosen app icon id, then notifies the caller and shows a confirmation snackbar
 * from a launched coroutine.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.quaririo.zhengdian.data.prefs.AppIconOption

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun switchAppIcon(
    option: AppIconOption,
    onCurrentKeyChange: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    currentKey: MutableState<String>,
    snackbarHostState: SnackbarHostState,
) {
    // Picking the option that is already current returns early, so no callback runs and no
    // snackbar appears.
    if (currentKey.value == option.id) return
    scope.launch {
        // The key is stored first, so onCurrentKeyChange runs after the new id is in place.
        currentKey.value = option.id
        onCurrentKeyChange()
        showIconSwitchedSnackbar(snackbarHostState, context)
    }
}
