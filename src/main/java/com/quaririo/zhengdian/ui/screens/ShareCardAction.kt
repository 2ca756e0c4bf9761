/*
 * Shares a rendered card through the system chooser. ShareCardAction captures its arguments and,
 * when invoked, calls shareCard, which launches shareCardAndChooser in the given scope and runs
 * onDone once it returns. shareCardAndChooser raises the pending flag, writes the bitmap to a
 * cache file on the IO dispatcher, turns it into a content URI and starts the chooser. It then
 * clears the flag and shows the failure snackbar if any step threw.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ShareCardAction(
    private val bitmap: Bitmap,
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val title: String,
    private val message: String,
    private val snackbarHostState: SnackbarHostState,
    private val chooserTitle: String,
    private val pendingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        context.shareCard(
            bitmap = bitmap,
            title = title,
            message = message,
            scope = scope,
            snackbarHostState = snackbarHostState,
            chooserTitle = chooserTitle,
            pendingState = pendingState,
            onDone = onDone,
        )
    }
}

/**
 * Hands [bitmap] to the system share sheet in [scope]: [title] is the subject of the share,
 * [message] the snackbar text when it fails. [onDone] runs afterwards.
 */
internal fun Context.shareCard(
    bitmap: Bitmap,
    title: String,
    message: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    chooserTitle: String,
    pendingState: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    scope.launch {
        shareCardAndChooser(message, chooserTitle, bitmap, snackbarHostState, title, pendingState, this@shareCard)
        onDone()
    }
}

/**
 * Writes [bitmap] as a PNG under the cache's share/ folder, then opens the system chooser with it
 * through this app's FileProvider. Any failure shows [saveFailedToastText].
 */
internal suspend fun shareCardAndChooser(
    saveFailedToastText: String,
    shareChooserTitle: String,
    bitmap: Bitmap,
    snackbarHostState: SnackbarHostState,
    mealTitle: String,
    sharing: MutableState<Boolean>,
    context: Context,
) {
    // The flag is set before any work and cleared after runCatching whether or not a step failed.
    sharing.value = true
    val result = runCatching {
        val uri = withContext(Dispatchers.IO) {
            // The same file name is reused, so each share overwrites the previous card; mkdirs
            // creates the folder on first use.
            val file = File(File(context.cacheDir, "share").apply { mkdirs() }, "zhengdian_card.png")
            // check turns a false return from compress into an IllegalStateException, which
            // runCatching records as a failure; the quality value 100 has no effect for PNG.
            val png = ByteArrayOutputStream().also { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            file.writeBytes(png.toByteArray())
            // The authority is the package name plus a fixed suffix; getUriForFile throws if no
            // provider with that authority covers the file, and that throw becomes the failure
            // result.
            FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, mealTitle)
            // The ClipData carries the same URI, so the read grant from
            // FLAG_GRANT_READ_URI_PERMISSION applies to it.
            clipData = ClipData.newRawUri(mealTitle, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity, and starting
        // an activity from a non-Activity context without it throws.
        context.startActivity(
            Intent.createChooser(send, shareChooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    // The flag is cleared before the snackbar because showSnackbar suspends until the snackbar is
    // dismissed.
    sharing.value = false
    if (result.isFailure) {
        snackbarHostState.showSnackbar(saveFailedToastText, duration = SnackbarDuration.Short)
    }
}
