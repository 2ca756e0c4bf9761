package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

/**
 * 分享卡照片输入项。
 *
 * @param bitmap 照片本身。已由调用方选择原片或去背 cutout。
 * @param isCutout true 表示 [bitmap] 是透明底 cutout，false 表示是原片。
 */
data class ShareCardPhotoItem(
    val bitmap: Bitmap,
    val isCutout: Boolean,
)
