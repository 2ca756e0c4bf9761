/*
 * Parses the source's URI string and reads its photo metadata through ExifMetaReader using the
 * app's content resolver.
 */
package com.quaririo.zhengdian.ui

import android.net.Uri

import com.quaririo.zhengdian.data.media.ExifMetaReader
import com.quaririo.zhengdian.data.media.PhotoExifMeta

suspend fun ZhengdianViewModel.readPhotoExif(source: AddPhotoSource): PhotoExifMeta {
    val resolver = app.contentResolver
    val uri = Uri.parse(source.uri)
    return ExifMetaReader.read(resolver, uri)
}
