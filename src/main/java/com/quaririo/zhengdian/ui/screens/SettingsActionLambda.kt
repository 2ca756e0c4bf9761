/*
 * Builds the export row's click handler. The handler always runs the callback first, then either
 * shows the empty-export snackbar or opens the export launcher with a dated file name.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import android.net.Uri
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
internal fun SettingsActionLambda(
    callback: () -> Unit,
    entries: List<EntryWithPhotos>,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    snackbarHostState: SnackbarHostState,
    context: Context,
): () -> Unit = {
  callback()
  // Nothing to export: tell the user instead of opening the file picker
  if (entries.isEmpty()) {
    // showSnackbar suspends, so it runs in scope and not inside this plain click handler.
    scope.launch(block = ExportEmptySnackbar(snackbarHostState, context))
  } else {
    // LocalDate.now() prints as yyyy-MM-dd, so two exports on one day suggest the same name.
    launcher.launch("shike-export-${java.time.LocalDate.now()}.json")
  }
}
