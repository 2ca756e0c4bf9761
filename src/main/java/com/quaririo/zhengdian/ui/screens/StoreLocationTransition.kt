package com.quaririo.zhengdian.ui.screens

/**
 * Both flags default to false, so a bare transition only replaces the state.
 */
data class StoreLocationTransition(
  val nextState: FormStoreLocationState,
  val locationApplied: Boolean = false,
  val shouldReverseGeocode: Boolean = false
)
