/*
 * Joins a grouping snapshot with its per-group labels. Both lookups go from the entry id to the
 * group id and then to the label or group, giving null or an empty set when a step is missing.
 */
package com.quaririo.zhengdian.data.map

/** 城市分组快照及其展示标签。 */
public class CityDisplay(
    val snapshot: CityGroupingSnapshot,
    val labels: Map<CityGroupId, String>,
) {
    /** 用地点 id 拿到 UI 级城市标签。 */
    public fun labelForEntry(id: String): String? = snapshot.groupByEntry[id]?.let { labels[it] }

    /** 这个地点在地图搜索里应该命中的文本。 */
    public fun searchTerms(id: String): Set<String> =
        snapshot.groupByEntry[id]?.let { groupId ->
            val group = snapshot.groups[groupId] ?: return emptySet()
            // Adding to the alias set merges a label that is also an alias.
            group.aliases + listOfNotNull(labels[group.id])
        } ?: emptySet()
}
