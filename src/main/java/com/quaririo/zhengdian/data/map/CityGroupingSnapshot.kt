/*
 * Holds one grouping result, with groups by id, each entry's group and ungrouped ids; it maps grid
 * cells to the one group using them, so a group's representative cell is returned only when no
 * other group claims it.
 */
package com.quaririo.zhengdian.data.map

class CityGroupingSnapshot internal constructor(
    val groups: Map<CityGroupId, CityGroup>,
    val groupByEntry: Map<String, CityGroupId>,
    val orphanPointIds: List<String>,
    internal val catalog: OfflineCityCatalog,
    internal val catalogAliases: Map<String, List<Int>>,
    internal val names: CityNames,
) {
    // A cell claimed by more than one group maps to null.
    private val groupByCell: Map<CityGridCell, CityGroupId?> =
        buildMap {
            groups.values.forEach { group ->
                group.members.forEach { point ->
                    point.coordinate?.let(CityGridCell::from)?.let { cell ->
                        when {
                            !containsKey(cell) -> put(cell, group.id)
                            get(cell) != group.id -> put(cell, null)
                        }
                    }
                }
            }
        }

    /**
     * Null also when the group has no representative or its coordinate is not a valid grid
     * coordinate.
     */
    internal fun representativeCell(group: CityGroup): CityGridCell? =
        group.representative
            ?.coordinate
            ?.let(CityGridCell::from)
            ?.takeIf { groupByCell[it] == group.id }
}
