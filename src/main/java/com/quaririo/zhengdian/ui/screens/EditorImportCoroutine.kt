/*
 * Runs an editor import block and settles its deferred once: the block may report a result through
 * its callback, and the finally step otherwise settles it as false. Settling removes the deferred
 * from the shared list and toasts a failure unless saving is set; cancellation cancels and removes
 * it instead.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quaririo.zhengdian.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

suspend fun editorImportCoroutine(
    block: suspend ((Boolean) -> Unit) -> Unit,
    imported: CompletableDeferred<Boolean>,
    editorImports: SnapshotStateList<CompletableDeferred<Boolean>>,
    context: Context,
    saving: MutableState<Boolean>,
) {
    val finalResult = false
    try {
        block { success -> finishImport(imported, editorImports, context, saving, success) }
    } catch (e: CancellationException) {
        imported.cancel(e)
        editorImports.remove(imported)
        throw e
    } catch (e: Exception) {
        // Keep finalResult = false — import failed
    } finally {
        finishImport(imported, editorImports, context, saving, finalResult)
    }
}

private fun finishImport(
    deferred: CompletableDeferred<Boolean>,
    list: SnapshotStateList<CompletableDeferred<Boolean>>,
    context: Context,
    state: MutableState<Boolean>,
    result: Boolean,
) {
    // complete returns false once the deferred is already settled or cancelled, so the later call
    // from finally does nothing.
    if (!deferred.complete(result)) return
    list.remove(deferred)
    if (!result && !state.value) {
        Toast.makeText(context, R.string.import_failed, Toast.LENGTH_SHORT).show()
    }
}
