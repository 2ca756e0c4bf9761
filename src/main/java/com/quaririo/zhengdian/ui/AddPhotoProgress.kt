package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.media.PhotoExifMeta

/**
 * 单条 entry 所有照片的导入进度。
 */
data class AddPhotoProgress(
    val files: Map<String, AddPhotoImport>,
    /** 首张照片读到的 EXIF。 */
    val exif: PhotoExifMeta? = null,
)
