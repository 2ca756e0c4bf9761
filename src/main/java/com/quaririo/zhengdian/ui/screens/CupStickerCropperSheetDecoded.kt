/*
 * Decodes the active crop source's file through decodeUprightBitmap, passing 1920 as its second
 * argument; the result may be null.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import com.quaririo.zhengdian.data.cutout.decodeUprightBitmap

internal fun decodeCropSource(activeOption: CropSourceOption): Bitmap? {
    val source = activeOption.file
    return decodeUprightBitmap(source, 1920)
}
