/*
 * Gets a preview Bitmap for a sticker file from SubjectLiftBakeCache, passing the fixed argument
 * 640.
 */
package com.quaririo.zhengdian.ui.components

import android.graphics.Bitmap
import java.io.File

internal suspend fun decodeStickerPreview(stickerFile: File): Bitmap {
  return SubjectLiftBakeCache.decodePreviewOrGet(stickerFile, 640)
}
