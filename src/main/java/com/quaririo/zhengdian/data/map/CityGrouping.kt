/*
 * Groups map entries into cities. A point with a coordinate and a name joins a nearby catalog city
 * of that name, or else a local group of compatible names within 20 km. Unnamed points then join
 * the nearest catalog city or local group. Points without coordinates follow their name when it
 * resolves to exactly one group. Points are processed in entryIdOrder, so the same set of points
 * always gives the same groups. snapshot caches the last input and result under a lock, and
 * prepareNewPoint and firstCity build on snapshots to name a draft or detect a newly founded city.
 */
package com.quaririo.zhengdian.data.map

import com.quaririo.zhengdian.data.db.EntryEntity
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Matches only a whole canonical UUID, hex digits in 8-4-4-4-12 groups, in either letter case.
 */
private val uuidPattern =
    Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")

/**
 * Orders ids by code point after normalizedId, so UUIDs that differ only in case compare equal;
 * when one id is a prefix of the other the shorter comes first. Both strings agree up to index, so
 * a surrogate pair starts at the same index in each and charCount keeps them in step.
 */
internal val entryIdOrder = Comparator<String> { left, right ->
    val l = normalizedId(left)
    val r = normalizedId(right)
    var index = 0
    while (index < minOf(l.length, r.length)) {
        val a = l.codePointAt(index)
        val b = r.codePointAt(index)
        if (a != b) return@Comparator a.compareTo(b)
        index += Character.charCount(a)
    }
    l.length.compareTo(r.length)
}

fun EntryEntity.cityPoint(): CityClusterPoint = CityClusterPoint(id, latitude, longitude, city)

/**
 * Lowercases only strings that are a full UUID; anything else, such as "ABC", is returned as is.
 */
internal fun normalizedId(value: String): String =
    value.takeIf { uuidPattern.matches(it) }?.lowercase() ?: value

/**
 * 在 `isWhitespace()` 之外，额外把 U+0085 视为空白。
 */
private fun isCitySpace(c: Char): Boolean = c.isWhitespace() || c == '\u0085'

/**
 * Drops leading and trailing spaces and collapses each inner run to one space: pending is set only
 * once the builder has text and is flushed only before the next non-space, so "  a \t b " becomes
 * "a b".
 */
internal fun compactCityWhitespace(value: String): String =
    buildString {
        var pending = false
        value.forEach { c ->
            if (isCitySpace(c)) {
                pending = isNotEmpty()
            } else {
                if (pending) append(' ')
                pending = false
                append(c)
            }
        }
    }

/**
 * Collects the scripts of all code points, skipping Common and Inherited so digits, punctuation
 * and marks do not count; "北京 2" yields only HAN.
 */
internal fun scripts(name: String): Set<Character.UnicodeScript> =
    buildSet {
        name.codePoints().forEach { codePoint ->
            val script = Character.UnicodeScript.of(codePoint)
            if (script != Character.UnicodeScript.COMMON && script != Character.UnicodeScript.INHERITED) add(script)
        }
    }

/**
 * 去掉首尾空白（含 U+0085），空串返回 null，再去掉纯汉字城市名末尾的“市”。
 */
fun normalizeCityDisplayName(rawCity: String?): String? {
    val trimmed =
        rawCity?.trim { isCitySpace(it) }
            ?: return null
    // An all-space name trims to empty and maps to null before suffix stripping.
    return trimmed.ifEmpty { null }?.let(::stripHanCitySuffix)
}

/**
 * Strips 市 only when the name has at least three code points, all Han, so a two-character name
 * ending in 市 or a mixed-script name keeps it.
 */
internal fun stripHanCitySuffix(value: String): String =
    value
        .takeIf {
            it.endsWith("市") &&
                it.codePointCount(0, it.length) >= 3 &&
                it.codePoints().allMatch { codePoint -> Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN }
        }?.dropLast(1)
        ?: value

/**
 * Builds grouping snapshots against a fixed catalog, with names.key turning raw city text into
 * comparison keys; a null key is treated as no usable name.
 */
internal class CityGrouping(
    private val catalog: OfflineCityCatalog,
    private val names: CityNames
) {
    /**
     * Each name key lists every catalog row with that Chinese or English name; toSet keeps a row
     * from being added twice when both names give the same key.
     */
    private val catalogAliases = buildMap<String, MutableList<Int>> {
        catalog.cities.forEachIndexed { row, city ->
            listOf(names.key(city.zh), names.key(city.en)).filterNotNull().toSet().forEach { key ->
                getOrPut(key) { mutableListOf() } += row
            }
        }
    }
    /**
     * Centers share catalog row indices, so centers[row] is the center of catalog.cities[row].
     */
    private val centers = catalog.cities.map { CityCoordinate(it.lat, it.lon) }
    /**
     * Last input and result, read and written only inside the synchronized snapshot.
     */
    private var lastPoints: List<CityClusterPoint>? = null
    private var lastSnapshot: CityGroupingSnapshot? = null

    @Synchronized
    fun snapshot(points: List<CityClusterPoint>): CityGroupingSnapshot {
        // Lists compare by content, so an equal new list reuses the cached snapshot; lastSnapshot
        // is set whenever lastPoints is, so requireNotNull holds.
        if (points == lastPoints) return requireNotNull(lastSnapshot)
        // Copying means later changes to the caller's list cannot alter the cached comparison key.
        val copied = points.toList()
        val snapshot = build(copied)
        lastPoints = copied
        lastSnapshot = snapshot
        return snapshot
    }

    /**
     * A draft without coordinates loses its city, and one whose city already gives a key is kept
     * as is. Otherwise the draft is grouped with the existing points; if it lands in a catalog
     * group it takes that row's Chinese name only when that name, looked up from the draft's
     * coordinate, resolves back to the same row, else its city becomes null. The call may replace
     * the cached snapshot.
     */
    fun prepareNewPoint(existing: List<CityClusterPoint>, draft: CityClusterPoint): CityClusterPoint {
        val coordinate = draft.coordinate ?: return draft.copy(city = null)
        if (names.key(draft.city) != null) return draft
        val candidate = snapshot(existing + draft).groupByEntry[draft.id] as? CityGroupId.Catalog
            ?: return draft.copy(city = null)
        val named = catalog.cities[candidate.row].zh.takeIf {
            namedCatalogRow(coordinate, names.key(it)) == candidate.row
        }
        return draft.copy(city = named)
    }

    /**
     * Returns the entry's group only when the entry founds it: null if the entry is ungrouped, if
     * its catalog group already existed in before, or if any other member of its group was already
     * grouped in before.
     */
    fun firstCity(before: CityGroupingSnapshot, after: CityGroupingSnapshot, entryId: String): CityGroupId? {
        val afterId = after.groupByEntry[entryId] ?: return null
        if (afterId is CityGroupId.Catalog && afterId in before.groups) return null
        val joinedPreviouslyKnownMembers = after.groups.getValue(afterId).members.any { member ->
            member.id != entryId && member.id in before.groupByEntry
        }
        return afterId.takeUnless { joinedPreviouslyKnownMembers }
    }

    /**
     * Among catalog rows carrying this key, picks the one whose center is nearest the coordinate,
     * and accepts it only within defaultMaxDistanceKm (50.0 becomes 50000 m) and only if no other
     * row lies at exactly the same distance. A null or unknown key finds no rows and gives null.
     */
    private fun namedCatalogRow(coordinate: CityCoordinate, key: String?): Int? {
        val distances = catalogAliases[key].orEmpty().map { it to coordinate.distanceMeters(centers[it]) }
        val nearest = distances.minByOrNull { it.second } ?: return null
        return nearest.takeIf {
            it.second <= (catalog.defaultMaxDistanceKm * 1_000).roundToInt() &&
                distances.count { candidate -> candidate.second == nearest.second } == 1
        }?.first
    }

    /**
     * Resolves named points with coordinates first, then unnamed points against the catalog and
     * the local groups just built, then points without coordinates by name, and finally sorts
     * members and derives envelopes and names.
     */
    private fun build(points: List<CityClusterPoint>): CityGroupingSnapshot {
        // Sorting by id fixes which point founds a local group and the order later points are
        // tested, so results do not depend on input order.
        val ordered = points.sortedWith(compareBy(entryIdOrder) { it.id })
        val members = mutableMapOf<CityGroupId, MutableList<CityClusterPoint>>()
        val groups = mutableMapOf<AnchorCell, MutableList<LocalGroup>>()
        val namedResolutions = mutableMapOf<String, MutableSet<CityGroupId>>()
        val textOnlyPoints = mutableListOf<Pair<CityClusterPoint, String>>()
        val unnamedPoints = mutableListOf<CityClusterPoint>()
        val unresolvedPoints = mutableListOf<String>()

        ordered.forEach { point ->
            val coordinate = point.coordinate
            val key = names.key(point.city)
            // A point with neither coordinate nor name key is left out of every group and of the
            // orphan list.
            if (coordinate == null) {
                if (key != null) textOnlyPoints += point to key
                return@forEach
            }
            if (key == null) {
                unnamedPoints += point
                return@forEach
            }

            val catalogRow = namedCatalogRow(coordinate, key)
            if (catalogRow != null) {
                members.addPoint(CityGroupId.Catalog(catalogRow), point)
                return@forEach
            }

            // The script is null when the name mixes scripts or has only Common characters, and
            // such evidence is compatible only with the same key.
            val evidence = NamedEvidence(coordinate, key, scripts(key).singleOrNull())
            val anchor = AnchorCell.from(coordinate)
            // Searches the 27 anchor cells around the point; a group qualifies only if every named
            // member is compatible and within 20 km, and its diameter is the largest such
            // distance.
            val compatibleGroup = groups.nearby(anchor)
                .mapNotNull { group ->
                    val diameter = group.named.fold(0) { maximum, existing ->
                        if (!evidence.compatible(existing)) return@mapNotNull null
                        val distance = coordinate.distanceMeters(existing.coordinate)
                        if (distance > LOCAL_DIAMETER_METERS) return@mapNotNull null
                        maxOf(maximum, distance)
                    }
                    group to diameter
                }
                .minWithOrNull(compareBy<Pair<LocalGroup, Int>> { it.second }.thenBy(entryIdOrder) { it.first.id.anchor })
                ?.first
            // A new group takes the founding point's normalized id, and members shares the group's
            // own list, so later add calls also land in members.
            val group = compatibleGroup?.also {
                it.named += evidence
                it.add(point, coordinate)
            } ?: LocalGroup(CityGroupId.Local(normalizedId(point.id)), point, evidence).also { created ->
                groups.getOrPut(anchor) { mutableListOf() } += created
                members[created.id] = created.members
            }
            // Records every local group each key resolved to, for resolving coordinate-less points
            // with that key.
            namedResolutions.getOrPut(key) { mutableSetOf() } += group.id
        }

        // Unnamed points are processed in id order and never become named evidence, but their
        // coordinates limit which later unnamed points can join the same group.
        unnamedPoints.forEach { point ->
            val coordinate = requireNotNull(point.coordinate)
            // Scans every catalog center; null only when the catalog is empty.
            val nearestCatalog = centers.indices.minByOrNull { coordinate.distanceMeters(centers[it]) }
            val catalogDistance = nearestCatalog?.let { coordinate.distanceMeters(centers[it]) } ?: Int.MAX_VALUE
            // A group qualifies only if all its coordinates, named or not, lie within 20 km; its
            // distance is to the nearest named member.
            val nearestGroup = groups.nearby(AnchorCell.from(coordinate)).mapNotNull group@{ group ->
                if (group.coordinates.any { coordinate.distanceMeters(it) > LOCAL_DIAMETER_METERS }) return@group null
                group to group.named.minOf { coordinate.distanceMeters(it.coordinate) }
            }.minWithOrNull(compareBy<Pair<LocalGroup, Int>> { it.second }.thenBy(entryIdOrder) { it.first.id.anchor })

            // The catalog city wins when within 20 km and no farther than the best group, so a tie
            // goes to the catalog; otherwise the group, otherwise the id is an orphan. A catalog
            // at 15 km and a group at 12 km gives the group.
            when {
                nearestCatalog != null && catalogDistance <= UNNAMED_CATALOG_METERS &&
                    catalogDistance <= (nearestGroup?.second ?: Int.MAX_VALUE) ->
                    members.addPoint(CityGroupId.Catalog(nearestCatalog), point)
                nearestGroup != null -> nearestGroup.first.add(point, coordinate)
                else -> unresolvedPoints += point.id
            }
        }

        // A key that maps to exactly one catalog row or local group joins it; none or several,
        // such as two rows sharing a name, gives a Text group for the key.
        textOnlyPoints.forEach { (point, key) ->
            val candidates = catalogAliases[key].orEmpty().map(CityGroupId::Catalog) + namedResolutions[key].orEmpty()
            members.addPoint(candidates.singleOrNull() ?: CityGroupId.Text(key), point)
        }

        val entryToGroup = HashMap<String, CityGroupId>()
        val finalizedGroups = members.mapValues { (id, entries) ->
            val orderedEntries = entries.sortedWith(compareBy(entryIdOrder) { it.id })
            orderedEntries.forEach { entryToGroup[it.id] = id }
            val coordinates = orderedEntries.mapNotNull { it.coordinate }
            val geometry = cityGeometry(coordinates)
            // The representative is the member nearest the envelope center; it is null whenever
            // cityGeometry returns null.
            val representative = geometry?.let { envelope ->
                orderedEntries
                    .filter { it.coordinate != null }
                    .minByOrNull { requireNotNull(it.coordinate).distanceMeters(envelope.center) }
            }
            // Catalog groups use the row's Chinese and English names; other groups collect each
            // member's non-blank raw city and its display form, so "上海市" adds both itself and
            // "上海".
            val names = when (id) {
                is CityGroupId.Catalog -> setOf(catalog.cities[id.row].zh, catalog.cities[id.row].en)
                is CityGroupId.Local, is CityGroupId.Text -> orderedEntries.flatMapTo(mutableSetOf()) { point ->
                    listOfNotNull(point.city?.takeIf { it.isNotBlank() }, normalizeCityDisplayName(point.city))
                }
            }
            CityGroup(id, orderedEntries, names, geometry, representative)
        }
        return CityGroupingSnapshot(finalizedGroups, entryToGroup, unresolvedPoints, catalog, catalogAliases, names)
    }

    /**
     * Yields groups in the 3×3×3 block around the anchor, so a match just across a cell edge is
     * still found.
     */
    private fun Map<AnchorCell, List<LocalGroup>>.nearby(anchor: AnchorCell) =
        anchor.neighbors().flatMap { this[it].orEmpty() }

    private fun MutableMap<CityGroupId, MutableList<CityClusterPoint>>.addPoint(
        id: CityGroupId,
        point: CityClusterPoint
    ) {
        getOrPut(id) { mutableListOf() } += point
    }

    /**
     * Compatible evidence means the same key, or two single-script names in different scripts, so
     * a Han name and a Latin name may share a group but two different Han names may not.
     */
    private data class NamedEvidence(
        val coordinate: CityCoordinate,
        val key: String,
        val script: Character.UnicodeScript?
    ) {
        fun compatible(other: NamedEvidence) = key == other.key ||
            (script != null && other.script != null && script != other.script)
    }

    /**
     * named grows only with named points, while coordinates and members take every added point.
     */
    private class LocalGroup(
        val id: CityGroupId.Local,
        point: CityClusterPoint,
        evidence: NamedEvidence
    ) {
        val named = mutableSetOf(evidence)
        val coordinates = mutableSetOf(evidence.coordinate)
        val members = mutableListOf(point)

        fun add(point: CityClusterPoint, coordinate: CityCoordinate) {
            coordinates += coordinate
            members += point
        }
    }

    /**
     * Cells come from the point's position on the unit sphere, so points on either side of
     * longitude ±180 or near a pole fall in adjacent cells.
     */
    private data class AnchorCell(val x: Int, val y: Int, val z: Int) {
        fun neighbors(): Sequence<AnchorCell> = sequence {
            repeat(3) { dx ->
                repeat(3) { dy ->
                    repeat(3) { dz -> yield(AnchorCell(x + dx - 1, y + dy - 1, z + dz - 1)) }
                }
            }
        }

        companion object {
            fun from(coordinate: CityCoordinate): AnchorCell {
                val latitude = Math.toRadians(coordinate.lat)
                val longitude = Math.toRadians(coordinate.lon)
                // Grid scale applied to the unit-sphere position
                val scale = 318.5345132743363
                return AnchorCell(
                    floor(cos(latitude) * cos(longitude) * scale).toInt(),
                    floor(cos(latitude) * sin(longitude) * scale).toInt(),
                    floor(sin(latitude) * scale).toInt()
                )
            }
        }
    }

    companion object {
        /**
         * Largest distance in meters between a new named point and each named member of a local
         * group, and between an unnamed point and every group coordinate.
         */
        private const val LOCAL_DIAMETER_METERS = 20_000
        /**
         * Farthest an unnamed point may be from a catalog center and still join it.
         */
        private const val UNNAMED_CATALOG_METERS = 20_000
    }
}
