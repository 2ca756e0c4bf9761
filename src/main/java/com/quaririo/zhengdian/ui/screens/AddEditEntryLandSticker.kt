package com.quaririo.zhengdian.ui.screens

import java.io.File

/** Remembers the path of the sticker that last landed and gives haptic feedback once per new path. */
internal fun landSticker(
    compactStickerFile: File?,
    triggerHaptic: () -> Unit,
    lastLandedStickerPath: androidx.compose.runtime.MutableState<String?>,
) {
    // A null file clears the remembered path, so landing the same sticker again later buzzes
    // again.
    val newPath = compactStickerFile?.absolutePath ?: run {
        lastLandedStickerPath.value = null
        return
    }
    // Repeat landings of one path stay silent.
    if (newPath != lastLandedStickerPath.value) {
        lastLandedStickerPath.value = newPath
        triggerHaptic()
    }
}
