/*
 * Passes the camera temp file path on to cleanupCameraTempFile, context first.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

suspend fun takePictureCleanup(tempFilePath: String, context: Context) {
    cleanupCameraTempFile(context, tempFilePath)
}
