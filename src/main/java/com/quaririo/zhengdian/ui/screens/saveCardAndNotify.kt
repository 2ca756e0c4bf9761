package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveCardAndNotify(
    snackbarHostState: SnackbarHostState,
    savedToastText: String,
    saveFailedToastText: String,
    saving: MutableState<Boolean>,
    context: Context,
    bmp: Bitmap,
    saved: MutableState<Boolean>,
) {
    saving.value = true
    // The gallery write runs on the IO dispatcher so it stays off the main thread.
    val result = withContext(Dispatchers.IO) {
        saveCardToGallery(context, bmp)
    }
    // Cleared before the snackbar, because showSnackbar suspends until the snackbar is dismissed.
    saving.value = false

    if (result.isFailure) {
        snackbarHostState.showSnackbar(saveFailedToastText, duration = SnackbarDuration.Short)
    } else {
        // saved is set only on success.
        saved.value = true
        snackbarHostState.showSnackbar(savedToastText, duration = SnackbarDuration.Short)
    }
}
