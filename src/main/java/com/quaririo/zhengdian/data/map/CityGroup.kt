/*
 * Finished city group with members, display names, envelope and representative point.
 */
package com.quaririo.zhengdian.data.map

data class CityGroup(
    val id: CityGroupId,
    val members: List<CityClusterPoint>,
    val aliases: Set<String>,
    val geometry: CityGeometry?,
    val representative: CityClusterPoint?,
)
