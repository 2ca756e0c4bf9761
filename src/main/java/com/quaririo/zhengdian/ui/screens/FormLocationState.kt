/*
 * Wraps nullable draft coordinates and a raw city string; validity and trimming are recomputed on
 * every read, never stored.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.map.CoordTransform

/** 记录表单位置草稿 */
data class FormLocationState(
  val latitude: Double?,
  val longitude: Double?,
  val city: String,
) {
  val hasValidLocation: Boolean
    get() = CoordTransform.isValidCoordinate(latitude, longitude)

  val trimmedCity: String
    get() = city.trim()
}
