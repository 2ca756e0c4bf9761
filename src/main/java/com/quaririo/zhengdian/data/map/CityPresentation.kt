/*
 * Builds the city label shown for each group in a grouping snapshot. A local label is picked once
 * per group at construction. requestFor asks for a geocoder lookup only when that label does not
 * match the locale's language. display then swaps in cached localities, keyed by representative
 * cell and language tag, when acceptedLabel allows them.
 */
package com.quaririo.zhengdian.data.map

import java.util.Locale

class CityPresentation(
    private val snapshot: CityGroupingSnapshot,
    private val locale: Locale,
    private val targetScripts: Set<Character.UnicodeScript>,
) {
    private data class LocalLabel(val text: String, val matchesLanguage: Boolean)

    private val localLabels = snapshot.groups.mapValues { (id, group) ->
        when (id) {
            is CityGroupId.Catalog -> {
                LocalLabel(
                    text = snapshot.catalog.cities[id.row].localizedName(locale),
                    matchesLanguage = locale.language == "zh" || locale.language == "en",
                )
            }
            is CityGroupId.Local -> {
                val aliases = group.members.mapNotNull { normalizeCityDisplayName(it.city) }
                // Prefer an alias written only in the target scripts.
                val exact = aliases.firstOrNull { label ->
                    val scripts = scripts(label)
                    // A label with no detected scripts never counts as exact.
                    scripts.isNotEmpty() && targetScripts.containsAll(scripts)
                }
                // With no exact alias, the first alias is kept but flagged as not matching, so
                // requestFor will ask for a lookup.
                LocalLabel(exact ?: aliases.first(), matchesLanguage = exact != null)
            }
            is CityGroupId.Text -> {
                LocalLabel(
                    text = requireNotNull(normalizeCityDisplayName(group.members.first().city)),
                    matchesLanguage = true,
                )
            }
        }
    }

    private val language = locale.toLanguageTag()

    fun localLabel(id: CityGroupId): String? = normalizeCityDisplayName(localLabels[id]?.text)

    fun requestFor(id: CityGroupId): CityLookup? {
        val label = localLabels[id]
        // A missing label or one that already matches returns null; only a known mismatch goes on.
        if (label?.matchesLanguage != false) return null
        val group = snapshot.groups[id] ?: return null
        val representative = group.representative ?: return null
        return CityLookup(
            id = id,
            cell = snapshot.representativeCell(group) ?: return null,
            language = language,
            representative = representative,
        )
    }

    fun acceptedLabel(id: CityGroupId, raw: String?): String? {
        val label = normalizeCityDisplayName(raw) ?: return null
        val compatible = snapshot.catalogAliases[snapshot.names.key(raw)].orEmpty()
        // Text that maps to no catalog alias is accepted. Text that names catalog rows is accepted
        // only for a Catalog group whose row is among them.
        return if (compatible.isEmpty() || (id is CityGroupId.Catalog && id.row in compatible)) label else null
    }

    fun display(cache: Map<String, CityCacheRecord> = emptyMap()): CityDisplay = CityDisplay(
        snapshot = snapshot,
        labels = localLabels.mapValues { (id, fallback) ->
            val group = snapshot.groups.getValue(id)
            // A group without a representative cell gets no cache hit and keeps its local label.
            val cached = cache[snapshot.representativeCell(group)?.key(language)]
                ?.rawLocality
                ?.let { acceptedLabel(id, it) }
            cached ?: requireNotNull(normalizeCityDisplayName(fallback.text))
        },
    )
}
