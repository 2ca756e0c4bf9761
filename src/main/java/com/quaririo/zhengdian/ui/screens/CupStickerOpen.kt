/*
 * On tap, fires haptic feedback and opens the sticker in the fullscreen viewer. It passes a
 * one-photo list starting at index 0, with a matching one-label list.
 */
package com.quaririo.zhengdian.ui.screens

import java.io.File

private class CupStickerOpen(
    private val triggerHaptic: () -> Unit,
    private val fullscreenViewer: FullscreenViewerController,
    private val stickerFile: File,
    private val stickerPhotoLabel: String,
) : () -> Unit {
    override fun invoke() {
        triggerHaptic()
        fullscreenViewer.showPhotos(
            photos = listOf(stickerFile),
            startIndex = 0,
            labels = listOf(stickerPhotoLabel),
        )
    }

}
