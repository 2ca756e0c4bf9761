/*
 * Same call as takePictureCleanup, handing the camera temp file to cleanupCameraTempFile.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

suspend fun takePictureCleanupFallback(tempFilePath: String, context: Context) {
    cleanupCameraTempFile(context, tempFilePath)
}
