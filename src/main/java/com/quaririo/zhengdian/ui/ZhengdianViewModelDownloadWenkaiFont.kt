/*
 * Downloads the font into files/fonts through a .tmp file and moves it onto the target only after
 * the status and size checks pass. runCatching turns any thrown error, failed checks included,
 * into a failed Result, and once the connection is opened, finally always disconnects it.
 */
package com.quaririo.zhengdian.ui

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

suspend fun ZhengdianViewModel.downloadWenkaiFont(): Result<Unit> = runCatching {
    val fontDir = File(app.filesDir, "fonts")
    fontDir.mkdirs()

    val targetFile = File(fontDir, "LXGWWenKaiScreen.ttf")
    val tempFile = File(fontDir, "LXGWWenKaiScreen.ttf.tmp")
    if (tempFile.exists()) tempFile.delete()

    // The system property zhengdian.fontUrl points the download at another server, e.g. a local one.
    val url = URL(System.getProperty("zhengdian.fontUrl", "https://downloads.example/fonts/LXGWWenKaiScreen.ttf"))
    val connection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        instanceFollowRedirects = true
        requestMethod = "GET"
    }

    try {
        val code = connection.responseCode
        // A 404, for instance, throws "HTTP 404", which becomes the failed Result.
        check(code in 200..299) { "HTTP $code" }

        connection.inputStream.use { input ->
            tempFile.outputStream().use { output -> input.copyTo(output) }
        }

        // Anything up to 100 KiB is treated as a truncated download.
        check(tempFile.exists() && tempFile.length() > 100 * 1024) {
            // Runs only on failure, removing the partial file first.
            tempFile.delete()
            "Downloaded font file is incomplete"
        }

        if (targetFile.exists()) targetFile.delete()
        // When renameTo returns false, copy-then-delete achieves the same move.
        if (!tempFile.renameTo(targetFile)) {
            tempFile.copyTo(targetFile, overwrite = true)
            tempFile.delete()
        }
    } finally {
        connection.disconnect()
    }
}
