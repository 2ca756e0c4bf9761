package com.quaririo.zhengdian.ui.screens

/**
 * 统计顺序为「餐数、门店、城市」。
 */
internal data class AlbumSummaryStats(
    val mealCount: Int,
    val storeCount: Int,
    val cityCount: Int,
)
