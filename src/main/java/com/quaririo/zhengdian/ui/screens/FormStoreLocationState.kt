package com.quaririo.zhengdian.ui.screens

/** 记录表单店名与定位草稿 */
data class FormStoreLocationState(
  val name: String = "",
  val location: FormLocationState = FormLocationState(null, null, ""),
  val priority: LocationSourcePriority = LocationSourcePriority.NONE,
)
