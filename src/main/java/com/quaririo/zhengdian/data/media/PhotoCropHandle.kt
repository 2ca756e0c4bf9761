package com.quaririo.zhengdian.data.media

/** 裁剪框上可拖动的边与角。 */
enum class PhotoCropHandle {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
