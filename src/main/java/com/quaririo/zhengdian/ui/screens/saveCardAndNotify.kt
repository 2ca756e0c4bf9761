/*
 * Saves a rendered card bitmap to the device gallery off the main thread and reports the outcome
 * in a snackbar, setting caller-owned flags around the write. The gallery write first inserts a
 * MediaStore row, then streams the PNG into it, then either publishes the row or deletes it. It
 * returns a Result instead of throwing.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCardAndNotify(
    snackbarHostState: SnackbarHostState,
    savedToastText: String,
    saveFailedToastText: String,
    saving: MutableState<Boolean>,
    context: Context,
    bmp: Bitmap,
    saved: MutableState<Boolean>,
) {
    // saving is cleared before the snackbar so the UI can leave its busy state while the message
    // shows; showSnackbar suspends until it is dismissed, so this function returns only then.
    saving.value = true
    val result = withContext(Dispatchers.IO) {
        saveCardToGallery(context, bmp)
    }
    saving.value = false

    if (result.isFailure) {
        snackbarHostState.showSnackbar(saveFailedToastText, duration = SnackbarDuration.Short)
    } else {
        saved.value = true
        snackbarHostState.showSnackbar(savedToastText, duration = SnackbarDuration.Short)
    }
}

/**
 * Writes [bmp] as a PNG into the gallery (MediaStore, Pictures/Zhengdian) and gives its content
 * URI. A row left behind by a failed write is deleted again.
 */
internal fun saveCardToGallery(
    context: Context,
    bmp: Bitmap,
    displayName: String = "zhengdian_${System.currentTimeMillis()}",
): Result<Uri> = runCatching {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "$displayName.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Zhengdian")
            // On Android 10 and later the row stays pending, and so hidden from other apps, until
            // the write finishes; older versions get neither the flag nor the subfolder.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: error("MediaStore insert failed")
    try {
        // A null stream and a false compress result both leave written not true, so the check
        // throws and the row is removed.
        val written = resolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        check(written == true) { "PNG write failed" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        uri
    } catch (e: Exception) {
        resolver.delete(uri, null, null)
        // Rethrown so that runCatching turns it into a failed Result.
        throw e
    }
}
