/*
 * Hands decoding of file's preview Bitmap to SubjectLiftBakeCache.decodePreviewOrGet, suspending
 * the caller.
 */
package com.quaririo.zhengdian.ui.components

import android.graphics.Bitmap
import java.io.File

private suspend fun decodeCutoutPreview(file: File): Bitmap =
    SubjectLiftBakeCache.decodePreviewOrGet(
        file = file,
    )
