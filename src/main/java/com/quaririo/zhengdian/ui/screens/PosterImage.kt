package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

/**
 * 海报图像包装类。
 *
 * Android 侧：持有 [android.graphics.Bitmap]。
 */
class PosterImage(
    val width: Int,
    val height: Int,
    /** Android 侧原生 Bitmap，可为 null。 */
    val androidBitmap: Bitmap? = null,
    /** JVM 侧图像对象，可为 null。 */
    val jvmImage: Any? = null,
) {
    companion object {
        /**
         * Size is taken from the bitmap at creation; jvmImage stays null.
         */
        fun fromBitmap(bitmap: Bitmap): PosterImage =
            PosterImage(bitmap.width, bitmap.height, androidBitmap = bitmap)
    }
}
