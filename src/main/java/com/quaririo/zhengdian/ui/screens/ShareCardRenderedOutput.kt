/*
 * Holds a rendered share-card bitmap with its size in points and an optional ticket notch height
 * ratio.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

data class ShareCardRenderedOutput(
  val bitmap: Bitmap,
  val widthPt: Float,
  val heightPt: Float,
  val ticketNotchYRatio: Float? = null
)
