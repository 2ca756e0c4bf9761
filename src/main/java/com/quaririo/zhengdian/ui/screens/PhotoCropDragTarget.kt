/*
 * A drag hits either one PhotoCropHandle, wrapped in Handle, or the single payload-free MoveBox.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.media.PhotoCropHandle

/** 裁剪框上拖动的命中目标。 */
internal sealed interface PhotoCropDragTarget {
    data class Handle(val handle: PhotoCropHandle) : PhotoCropDragTarget
    data object MoveBox : PhotoCropDragTarget
}
