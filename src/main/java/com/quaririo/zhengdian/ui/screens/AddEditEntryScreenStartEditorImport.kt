/*
 * Builds a one-argument callback that passes its success flag on to finish, together with the
 * import deferred, the list of pending imports, the context and the saving state.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CompletableDeferred

private fun startEditorImportCallback(
    imported: CompletableDeferred<Boolean>,
    editorImports: SnapshotStateList<CompletableDeferred<Boolean>>,
    context: Context,
    savingDelegate: MutableState<Boolean>
): (Boolean) -> Unit =
    { ok ->
        finish(imported, editorImports, context, savingDelegate, ok)
    }
