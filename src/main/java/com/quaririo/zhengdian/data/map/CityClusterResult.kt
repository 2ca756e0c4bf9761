/*
 * Holds the sorted clusters plus the ids of points outside any group.
 */
package com.quaririo.zhengdian.data.map

public data class CityClusterResult(
    val clusters: List<CityCluster>,
    val orphanPointIds: List<String>,
)
