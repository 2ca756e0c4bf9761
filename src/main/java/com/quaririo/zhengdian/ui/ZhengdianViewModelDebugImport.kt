/*
 * Parses the source's URI string and returns importPhotoFromUri's result for it.
 */
package com.quaririo.zhengdian.ui

import android.net.Uri

suspend fun ZhengdianViewModel.debugImportPhoto(source: AddPhotoSource): String? {
    val uri = Uri.parse(source.uri)
    return importPhotoFromUri(uri)
}
