package com.quaririo.zhengdian.ui

import java.io.File

suspend fun ZhengdianViewModel.deleteCameraFile(file: File) {
    // Any failure, including canonical path resolution throwing, is swallowed.
    runCatching {
        val camera = File(app.cacheDir, "camera").canonicalFile
        val target = file.canonicalFile
        // Only files directly inside the app's camera cache directory are removed.
        if (target.parentFile == camera) target.delete()
    }
}
