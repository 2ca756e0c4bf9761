/*
 * Pairs the next store-location state with flags for an applied location and for reverse
 * geocoding.
 */
package com.quaririo.zhengdian.ui.screens

data class StoreLocationTransition(
  val next: FormStoreLocationState,
  val locationApplied: Boolean = false,
  val shouldReverseGeocode: Boolean = false
)
