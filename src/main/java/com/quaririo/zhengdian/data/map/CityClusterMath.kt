/*
 * Turns grouped city points into map pill data. cityGeometry builds a box and a centroid that may
 * cross the antimeridian. buildCityClusters copies that geometry into sorted CityCluster records,
 * and computeCityFlyTarget turns one cluster into a camera target. Longitudes are kept in [-180,
 * 180) by normalizeCityLongitude, and pill mode applies only to finite zooms below 9.
 */
package com.quaririo.zhengdian.data.map

/**
 * 城市展示模式的纯数学辅助函数。
 */

/** 以排序后经度间最大的空隙为环绕断点，算出包围框与质心。 */
public fun cityGeometry(points: List<CityCoordinate>): CityGeometry? {
    if (points.isEmpty()) return null
    // Sorting the normalized longitudes turns the search for the widest empty arc into a scan of
    // neighbouring pairs, including the pair that wraps from last back to first.
    val sortedLons = points.map { normalizeCityLongitude(it.lon) }.sorted()
    var bestGap = -1.0
    var west = sortedLons.first()
    var east = west
    for (index in sortedLons.indices) {
        val current = sortedLons[index]
        val next = sortedLons[(index + 1) % sortedLons.size]
        // The last pair wraps around, so 360 is added. For example, the sorted values -170 and 170
        // give gaps of 340 and 20. The 340 gap wins, so west is 170, east is -170 and the span is
        // 20.
        val gap = next - current + if (index == sortedLons.lastIndex) 360.0 else 0.0
        // On equal gaps the smaller west wins, which keeps the result deterministic. A single
        // point gives a gap of 360, with west equal to east and a span of 0.
        if (gap > bestGap || (gap == bestGap && next < west)) {
            bestGap = gap
            west = next
            east = current
        }
    }
    // Longitudes west of the break are shifted by 360 so the average does not split across the
    // antimeridian. In the example above, 170 and 190 average to 180, which normalizes to -180.
    val wrappedLons = sortedLons.map { lon -> if (lon < west) lon + 360.0 else lon }
    val centerLon = normalizeCityLongitude(wrappedLons.average())
    return CityGeometry(
        center = CityCoordinate(
            lat = points.map { it.lat }.average(),
            lon = centerLon,
        ),
        north = points.maxOf { it.lat },
        south = points.minOf { it.lat },
        east = east,
        west = west,
        longitudeSpan = 360.0 - bestGap,
    )
}

/** 把经度归一化到 [-180, 180)，-0.0 记为 0.0。 */
public fun normalizeCityLongitude(lon: Double): Double {
    var normalized = lon
    while (normalized >= 180.0) normalized -= 360.0
    while (normalized < -180.0) normalized += 360.0
    // Both zeros compare equal as Double, so either one comes back as positive 0.0.
    return if (normalized == -0.0) 0.0 else normalized
}

public const val CITY_PILL_ZOOM_THRESHOLD: Double = 9.0

/**
 * NaN and infinite zooms are never treated as pill mode.
 */
public fun isCityPillMode(zoom: Double): Boolean = zoom.isFinite() && zoom < CITY_PILL_ZOOM_THRESHOLD

/** 从一份展示快照里构建可渲染的城市胶囊。 */
public fun buildCityClusters(display: CityDisplay): CityClusterResult {
    val clusters = display.snapshot.groups.values
        .mapNotNull { group ->
            val geometry = group.geometry ?: return@mapNotNull null
            // The count and entryIds include only members with a valid coordinate.
            val memberIds = group.members.filter { it.coordinate != null }
            CityCluster(
                id = group.id.stableKey(),
                displayName = display.labels.getValue(group.id),
                count = memberIds.size,
                centroidLat = geometry.center.lat,
                centroidLon = geometry.center.lon,
                north = geometry.north,
                south = geometry.south,
                east = geometry.east,
                west = geometry.west,
                entryIds = memberIds.map { it.id },
                longitudeSpan = geometry.longitudeSpan,
            )
        }
        .sortedWith(
            compareByDescending<CityCluster> { it.count }
                .thenBy { it.displayName }
                .thenBy { it.id },
        )
    return CityClusterResult(
        clusters = clusters,
        orphanPointIds = display.snapshot.orphanPointIds,
    )
}

/**
 * The variant prefix keeps keys of different group kinds from matching even when their payloads
 * are equal.
 */
public fun com.quaririo.zhengdian.data.map.CityGroupId.stableKey(): String = when (this) {
    is com.quaririo.zhengdian.data.map.CityGroupId.Local -> "local:$anchor"
    is com.quaririo.zhengdian.data.map.CityGroupId.Catalog -> "catalog:$row"
    is com.quaririo.zhengdian.data.map.CityGroupId.Text -> "text:$key"
}

public const val CITY_FLY_MIN_BOUNDS_ZOOM: Double = 10.5
public const val CITY_FLY_SINGLE_ZOOM: Double = 13.0
public const val CITY_FLY_SINGLE_SPAN_THRESHOLD_DEG: Double = 0.002

/** 从一个城市 cluster 推出相机应该飞到哪里。 */
public fun computeCityFlyTarget(cluster: CityCluster): CityFlyTarget {
    val latSpan = kotlin.math.abs(cluster.north - cluster.south)
    // The cluster counts as a single spot only if both the latitude span and the wrap-aware
    // longitude span are under 0.002 degrees.
    val degenerate = latSpan < CITY_FLY_SINGLE_SPAN_THRESHOLD_DEG &&
        cluster.longitudeSpan < CITY_FLY_SINGLE_SPAN_THRESHOLD_DEG
    return if (cluster.count <= 1 || degenerate) {
        CityFlyTarget.CenterZoom(
            lat = cluster.centroidLat,
            lon = cluster.centroidLon,
            zoom = CITY_FLY_SINGLE_ZOOM,
        )
    } else {
        CityFlyTarget.Bounds(
            north = cluster.north,
            south = cluster.south,
            east = cluster.east,
            west = cluster.west,
            centerLat = (cluster.north + cluster.south) / 2.0,
            centerLon = normalizeCityLongitude(cluster.west + cluster.longitudeSpan / 2.0),
            minZoom = CITY_FLY_MIN_BOUNDS_ZOOM,
        )
    }
}
