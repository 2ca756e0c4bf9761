/*
 * Describes a photo being drafted, whose shown file name switches to the cutout file only when a
 * usable cutout exists.
 */
package com.quaririo.zhengdian.ui.screens

import android.net.Uri
import com.quaririo.zhengdian.data.cutout.NormalizedCropBounds
import com.quaririo.zhengdian.domain.FoodCategory
import java.util.UUID

/**
 * Each new instance gets a random UUID id, while copy() keeps the existing id.
 */
data class DraftPhoto(
    val id: String = UUID.randomUUID().toString(),
    val originalFileName: String,
    val sourceUri: Uri? = null,
    val cutoutFileName: String? = null,
    val cutoutNormalizedBounds: NormalizedCropBounds? = null,
    val name: String = "",
    val category: FoodCategory? = null,
    val isCutout: Boolean = false,
    val archived: Boolean = false,
) {
    val displayFileName: String
        get() = if (isCutout && !cutoutFileName.isNullOrBlank()) {
            cutoutFileName
        } else {
            originalFileName
        }
}
