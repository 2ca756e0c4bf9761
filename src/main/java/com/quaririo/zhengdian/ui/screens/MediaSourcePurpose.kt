package com.quaririo.zhengdian.ui.screens

/**
 * Marks what a picked media source is for: a meal or a sticker.
 */
private enum class MediaSourcePurpose {
    MEAL,
    STICKER,
}
