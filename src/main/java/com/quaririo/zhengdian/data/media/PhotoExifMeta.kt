package com.quaririo.zhengdian.data.media

/** 从照片 EXIF 解析出的元数据。 */
data class PhotoExifMeta(
    val takenAtMillis: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
