package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Bitmap

/** 把 [shareCollectionPoster] 包成无参 lambda。 */
private fun createShareAction(
    bitmap: Bitmap,
    onDone: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbarHostState: androidx.compose.material3.SnackbarHostState,
    shareTitle: String,
    shareMessage: String,
    busyState: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    resultState: androidx.compose.runtime.MutableState<Boolean?>,
): () -> Unit = {
    shareCollectionPoster(
        context = context,
        bitmap = bitmap,
        scope = scope,
        snackbarHostState = snackbarHostState,
        shareTitle = shareTitle,
        shareMessage = shareMessage,
        busyState = busyState,
        onDone = onDone,
        resultState = resultState,
    )
}
