/*
 * Returns a freshly constructed default PhotoExifMeta for any source.
 */
package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.media.PhotoExifMeta

suspend fun ZhengdianViewModel.debugPhotoMeta(source: AddPhotoSource): PhotoExifMeta {
    return PhotoExifMeta()
}
