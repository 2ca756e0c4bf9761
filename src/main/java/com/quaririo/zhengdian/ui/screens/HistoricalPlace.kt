/*
 * Holds a named place's count and the latest entry's time, city and optional coordinates.
 */
package com.quaririo.zhengdian.ui.screens

data class HistoricalPlace(
    val name: String,
    val count: Int,
    val latestDatetime: Long,
    val latestCity: String?,
    val latestLatitude: Double?,
    val latestLongitude: Double?,
)
