package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps shareCard as a no-argument function for use as a click handler; the bitmap and texts are
 * fixed when the action is built, not when it runs.
 */
private class ShareCardAction(
    private val bitmap: Bitmap,
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val title: String,
    private val message: String,
    private val snackbarHostState: SnackbarHostState,
    private val chooserTitle: String,
    private val pendingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        context.shareCard(
            bitmap = bitmap,
            title = title,
            message = message,
            scope = scope,
            snackbarHostState = snackbarHostState,
            chooserTitle = chooserTitle,
            pendingState = pendingState,
            onDone = onDone,
        )
    }
}
