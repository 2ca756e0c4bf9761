/*
 * Builds, but does not run, a suspend block that shows the export_empty message in the given
 * snackbar host; the caller must launch it in a coroutine.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.quaririo.zhengdian.R
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal fun ExportEmptySnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
): suspend CoroutineScope.() -> Unit = { snackbarHostState.showSnackbar(context.getString(R.string.export_empty)) }
