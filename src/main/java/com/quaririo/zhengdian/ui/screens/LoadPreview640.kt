/*
 * Gets a preview bitmap from SubjectLiftBakeCache.decodePreviewOrGet with size 640, passing its
 * null result through.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

import com.quaririo.zhengdian.ui.components.SubjectLiftBakeCache

import java.io.File

internal fun loadPreview640(file: File): Bitmap? =
SubjectLiftBakeCache.decodePreviewOrGet(file, 640)
