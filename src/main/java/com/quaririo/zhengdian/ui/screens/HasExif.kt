/*
 * Reports whether an add-photo progress update carries non-null exif data.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.ui.AddPhotoProgress

internal fun AddPhotoProgress.hasExif() = exif != null
