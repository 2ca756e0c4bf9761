/*
 * Makes the same 640 decodePreviewOrGet call as loadPreview640, but is private to this file.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

import com.quaririo.zhengdian.ui.components.SubjectLiftBakeCache

import java.io.File

private fun loadPreview640Alt(file: File): Bitmap? =
SubjectLiftBakeCache.decodePreviewOrGet(file, 640)
