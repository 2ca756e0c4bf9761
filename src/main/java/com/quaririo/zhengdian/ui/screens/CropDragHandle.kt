/*
 * Names the four corner handles and the move handle of a crop box, and maps each corner to the
 * matching StickerCorner.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.cutout.StickerCorner

internal enum class CropDragHandle {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT,
    MOVE_BOX,
    ;

    fun toStickerCorner(): StickerCorner? = when (this) {
        TOP_LEFT -> StickerCorner.TOP_LEFT
        TOP_RIGHT -> StickerCorner.TOP_RIGHT
        BOTTOM_RIGHT -> StickerCorner.BOTTOM_RIGHT
        BOTTOM_LEFT -> StickerCorner.BOTTOM_LEFT
        // MOVE_BOX is not a corner, so callers receive null here.
        MOVE_BOX -> null
    }
}
