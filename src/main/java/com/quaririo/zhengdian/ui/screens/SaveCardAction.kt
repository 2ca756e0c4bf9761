/*
 * Wraps a gallery save of a share card as a no-argument callback. SaveCardAction captures the
 * bitmap, snackbar texts, state holders and scope, and invoking it forwards them to saveCard.
 * saveCard launches a coroutine that runs saveCardAndNotify and then onDone, so onDone runs only
 * after that suspend call returns, not when invoke returns.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveCardAction(
    private val bitmap: Bitmap,
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val title: String,
    private val message: String,
    private val savedState: MutableState<Boolean>,
    private val context: Context,
    private val pendingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        context.saveCard(
            bitmap = bitmap,
            title = title,
            message = message,
            scope = scope,
            snackbarHostState = snackbarHostState,
            savedState = savedState,
            pendingState = pendingState,
            onDone = onDone,
        )
    }
}

/**
 * Saves [bitmap] to the gallery in [scope]: [title] is the snackbar text on success, [message]
 * the one on failure. [onDone] runs once the save has finished.
 */
internal fun Context.saveCard(
    bitmap: Bitmap,
    title: String,
    message: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    savedState: MutableState<Boolean>,
    pendingState: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    // invoke and saveCard return at once; the save and onDone happen later in scope, and if
    // saveCardAndNotify throws, onDone is not reached.
    scope.launch {
        // this@saveCard passes the receiver Context, because a plain this inside launch is the
        // CoroutineScope.
        saveCardAndNotify(snackbarHostState, title, message, pendingState, this@saveCard, bitmap, savedState)
        onDone()
    }
}
