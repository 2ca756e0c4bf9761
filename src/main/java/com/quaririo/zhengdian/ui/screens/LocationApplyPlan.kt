package com.quaririo.zhengdian.ui.screens

/** 单次写坐标的结果：新的位置状态，以及是否需要逆地理。 */
internal data class LocationApplyPlan(
    val nextState: FormLocationState,
    val shouldReverseGeocode: Boolean,
)
