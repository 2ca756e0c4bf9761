/*
 * Holds the pin placeholder bitmaps for the unselected and selected states.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

internal data class BaseStyleBitmaps(
  val pinPlaceholder: Bitmap,
  val pinSelectedPlaceholder: Bitmap,
)
