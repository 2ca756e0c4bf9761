/*
 * Keeps at most one fullscreen preview in Compose state. Each show call builds a Gallery, Sticker
 * or PhotoCrop payload, returns it, and replaces any active payload without running the old one's
 * onDismiss. dismiss clears the active payload and then runs its callback, while dismissIfMatching
 * clears it silently.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File

/** 全屏预览控制器，持有当前展示的预览内容。 */
@Stable
class FullscreenViewerController {
  /**
   * Snapshot state, so composables reading it recompose on every show or dismiss; only this class
   * writes it.
   */
  var activePayload by mutableStateOf<FullscreenViewerPayload?>(null)
    private set

  val isShowing: Boolean
    get() = activePayload != null

  fun showPhotos(
    photoFiles: List<File>,
    initialIndex: Int = 0,
    captions: List<String> = emptyList(),
    onDismiss: () -> Unit = {},
  ): FullscreenViewerPayload.Gallery {
    val payload =
      FullscreenViewerPayload.Gallery(
        photoFiles = photoFiles,
        initialIndex = initialIndex,
        captions = captions,
        onDismiss = onDismiss,
      )
    activePayload = payload
    return payload
  }

  fun showSticker(
    stickerFile: File,
    canRecrop: Boolean,
    onRecrop: () -> Unit,
    onDismiss: () -> Unit = {},
  ): FullscreenViewerPayload.Sticker {
    val payload =
      FullscreenViewerPayload.Sticker(
        stickerFile = stickerFile,
        canRecrop = canRecrop,
        onRecrop = onRecrop,
        onDismiss = onDismiss,
      )
    activePayload = payload
    return payload
  }

  fun showPhotoCrop(
    sourceFile: File,
    onApplied: (ByteArray) -> Unit,
    onDismiss: () -> Unit = {},
  ): FullscreenViewerPayload.PhotoCrop {
    val payload =
      FullscreenViewerPayload.PhotoCrop(
        sourceFile = sourceFile,
        onApplied = onApplied,
        onDismiss = onDismiss,
      )
    activePayload = payload
    return payload
  }

  fun dismiss() {
    // Returns early when nothing is showing, so onDismiss cannot run twice.
    val payload = activePayload ?: return
    activePayload = null
    payload.onDismiss()
  }

  internal fun dismissIfMatching(payload: FullscreenViewerPayload) {
    // Identity check: a stale payload whose viewer closes late cannot clear a newer payload shown
    // after it.
    if (activePayload === payload) {
      activePayload = null
    }
  }
}
