/*
 * Turns the active photo records into card bitmaps, reusing the shared cache keyed by absolute
 * file path so each file is decoded once.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

import com.quaririo.zhengdian.data.db.PhotoEntity

import java.io.File

internal class SharePhotoResolver(
    private val activePhotos: List<PhotoEntity>,
    private val resolvePhoto: (String) -> File?,
    private val decodedPhotoCache: MutableMap<String, Bitmap>,
) {
    fun resolve(): List<ShareCardPhotoItem> =
        activePhotos.mapNotNull { photo ->
            val file = photo.fileName?.let(resolvePhoto) ?: return@mapNotNull null
            val cacheKey = file.absolutePath
            val bitmap =
                decodedPhotoCache[cacheKey]
                    ?: decodeUprightSampledBitmap(file, 1_200)?.also {
                        decodedPhotoCache[cacheKey] = it
                    }
            bitmap?.let { ShareCardPhotoItem(it, photo.isCutout) }
        }
}
