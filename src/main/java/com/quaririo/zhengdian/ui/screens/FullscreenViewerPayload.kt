/*
 * Models the three things a fullscreen viewer can show: a sticker with a recrop action, a photo
 * list opened at an index, or a source photo to crop. Each carries an onDismiss callback that
 * defaults to a no-op.
 */
package com.quaririo.zhengdian.ui.screens

import java.io.File

sealed interface FullscreenViewerPayload {
    val onDismiss: () -> Unit

    data class Sticker(
        val stickerFile: File,
        val canRecrop: Boolean,
        val onRecrop: () -> Unit,
        override val onDismiss: () -> Unit = {},
    ) : FullscreenViewerPayload

    data class Gallery(
        val photoFiles: List<File>,
        val initialIndex: Int = 0,
        val captions: List<String> = emptyList(),
        override val onDismiss: () -> Unit = {},
    ) : FullscreenViewerPayload

    data class PhotoCrop(
        val sourceFile: File,
        val onApplied: (ByteArray) -> Unit,
        override val onDismiss: () -> Unit = {},
    ) : FullscreenViewerPayload
}
