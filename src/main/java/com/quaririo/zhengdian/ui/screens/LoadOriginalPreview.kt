/*
 * Gets a preview bitmap for an original image from SubjectLiftBakeCache.decodePreviewOrGet,
 * passing no size argument.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

import com.quaririo.zhengdian.ui.components.SubjectLiftBakeCache

import java.io.File

private fun loadOriginalPreview(origFile: File): Bitmap? {
return SubjectLiftBakeCache.decodePreviewOrGet(origFile)
}
