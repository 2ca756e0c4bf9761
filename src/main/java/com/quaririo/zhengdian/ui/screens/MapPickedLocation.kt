package com.quaririo.zhengdian.ui.screens

/** 地图页选点回传：city 可能为空。 */
data class MapPickedLocation(
    val latitude: Double,
    val longitude: Double,
    val city: String?,
    /** 城市解析未完成时用于预览的城市名。 */
    val previewCity: String? = null,
    val resolutionFinished: Boolean = true,
)
