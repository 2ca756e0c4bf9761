/*
 * Four quad corners, in StickerAlignment's clockwise corner order.
 */
package com.quaririo.zhengdian.data.cutout

enum class StickerCorner { TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT }
