/*
 * Holds a picked store's name with an optional city and coordinates.
 */
package com.quaririo.zhengdian.ui.screens

data class StorePickResult(
  val name: String,
  val city: String? = null,
  val latitude: Double? = null,
  val longitude: Double? = null
)
