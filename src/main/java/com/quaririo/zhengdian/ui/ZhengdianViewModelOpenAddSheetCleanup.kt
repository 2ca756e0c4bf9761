/*
 * Deletes a non-null camera file on Dispatchers.IO under NonCancellable, so caller cancellation
 * cannot stop it.
 */
package com.quaririo.zhengdian.ui

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun ZhengdianViewModel.openAddSheetCleanup(cameraFile: File?) {
    cameraFile?.let { withContext(NonCancellable + Dispatchers.IO) { deleteCameraFile(it) } }
}
