package com.quaririo.zhengdian.ui.screens

/**
 * Two-valued tag, MEAL or STICKER, marking what a chosen media source is for.
 */
internal enum class MediaSourcePurpose {
    MEAL,
    STICKER,
}
