/*
 * Pairs a rendered poster bitmap with its width and height in points and the template that
 * produced it.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import com.quaririo.zhengdian.domain.CollectionPosterTemplate

data class CollectionPosterRenderedOutput(
    val bitmap: Bitmap,
    val widthPt: Float,
    val heightPt: Float,
    val template: CollectionPosterTemplate,
)
