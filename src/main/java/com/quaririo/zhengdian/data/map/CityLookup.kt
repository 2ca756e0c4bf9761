/*
 * Describes one group's geocoding request; its key derives from the cell and language.
 */
package com.quaririo.zhengdian.data.map

data class CityLookup(
    val id: CityGroupId,
    val cell: CityGridCell,
    val language: String,
    val representative: CityClusterPoint,
) { val key: String get() = cell.key(language) }
