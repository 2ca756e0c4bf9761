/*
 * Sets up and feeds the MapLibre style for a food map. It covers placeholder pin bitmaps, four
 * GeoJSON sources each drawn by one symbol layer, and a switch between a city-pill mode and a
 * per-entry detail mode. It also registers pin textures under a size cap and writes pin and pill
 * features into the sources. Every feature carries an icon_id that its layer uses as the image
 * name, so pins fall back to "pin-placeholder" unless their id is in the caller's registered set.
 * mountShikeMapLayers must run on a style before the update functions can do anything, because
 * they return silently when their source is absent.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import com.quaririo.zhengdian.data.map.ShikeMapContract
import com.quaririo.zhengdian.data.map.ShikeMapStyleLoader
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonOptions
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Draws the unselected and then the selected placeholder pin (no photo path). Both share the same
 * theme-dependent border and accent colors and differ only in isSelected.
 */
internal fun buildBaseStyleBitmaps(
    contract: ShikeMapContract,
    isDark: Boolean,
    placeholderBgArgb: Int,
    shadowArgb: Int,
): BaseStyleBitmaps {
    // Colors are parsed once from the contract's light or dark variant and reused for both
    // bitmaps.
    val borderColor = ShikeMapStyleLoader.parseHexColorArgb(contract.pin.borderColor.forTheme(isDark))
    val accentColor = ShikeMapStyleLoader.parseHexColorArgb(contract.pin.selectedBorderColor.forTheme(isDark))
    return BaseStyleBitmaps(
        createFoodStickerPinBitmap(
            photoPath = null,
            pinContract = contract.pin,
            isSelected = false,
            borderColor = borderColor,
            accentColor = accentColor,
            placeholderBgColor = placeholderBgArgb,
            shadowColor = shadowArgb,
        ),
        createFoodStickerPinBitmap(
            photoPath = null,
            pinContract = contract.pin,
            isSelected = true,
            borderColor = borderColor,
            accentColor = accentColor,
            placeholderBgColor = placeholderBgArgb,
            shadowColor = shadowArgb,
        ),
    )
}

/**
 * Each source and layer is added only when its id is missing, so a second call on the same style
 * adds nothing and leaves existing layers' visibility as it is. Layers are appended in this order,
 * so the selected pin draws above the other pins and pills draw on top.
 */
internal fun mountShikeMapLayers(style: Style, contract: ShikeMapContract, initialPillMode: Boolean) {
    // Clustering is off, so every pin feature in entries-source renders as its own symbol.
    val clusterOptions = GeoJsonOptions().withCluster(false)
    // The two visibilities are always opposite, so only the pill group or only the detail group
    // starts visible.
    val initialEntriesVisibility = if (initialPillMode) Property.NONE else Property.VISIBLE
    val initialPillVisibility = if (initialPillMode) Property.VISIBLE else Property.NONE

    if (style.getSource("entries-source") == null) {
        style.addSource(GeoJsonSource("entries-source", clusterOptions))
    }
    if (style.getSource("selected-entry-source") == null) {
        // Keeping the selected entry in its own source lets its layer apply selectedScale without
        // touching the other pins.
        style.addSource(GeoJsonSource("selected-entry-source"))
    }
    if (style.getSource("city-orphans-source") == null) {
        style.addSource(GeoJsonSource("city-orphans-source"))
    }
    if (style.getSource("city-pills-source") == null) {
        style.addSource(GeoJsonSource("city-pills-source"))
    }

    if (style.getLayer("entries-unclustered") == null) {
        val unclusteredLayer =
            SymbolLayer("entries-unclustered", "entries-source").withProperties(
                PropertyFactory.iconImage(Expression.get("icon_id")),
                PropertyFactory.iconRotate(Expression.get("angle")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("center"),
                PropertyFactory.visibility(initialEntriesVisibility),
            )
        style.addLayer(unclusteredLayer)
    }

    if (style.getLayer("entries-selected") == null) {
        val selectedLayer =
            SymbolLayer("entries-selected", "selected-entry-source").withProperties(
                PropertyFactory.iconImage(Expression.get("icon_id")),
                PropertyFactory.iconSize(contract.pin.selectedScale.toFloat()),
                PropertyFactory.iconRotate(Expression.get("angle")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("center"),
                PropertyFactory.visibility(initialEntriesVisibility),
            )
        style.addLayer(selectedLayer)
    }

    if (style.getLayer("city-orphans-layer") == null) {
        val orphansLayer =
            SymbolLayer("city-orphans-layer", "city-orphans-source").withProperties(
                PropertyFactory.iconImage(Expression.get("icon_id")),
                PropertyFactory.iconRotate(Expression.get("angle")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("center"),
                PropertyFactory.visibility(initialPillVisibility),
            )
        style.addLayer(orphansLayer)
    }

    if (style.getLayer("city-pills-layer") == null) {
        val pillsLayer =
            SymbolLayer("city-pills-layer", "city-pills-source").withProperties(
                PropertyFactory.iconImage(Expression.get("icon_id")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(false),
                PropertyFactory.iconAnchor("center"),
                PropertyFactory.visibility(initialPillVisibility),
            )
        style.addLayer(pillsLayer)
    }
}

/**
 * Does nothing until the style is fully loaded; any missing layer is skipped.
 */
internal fun applyMapZoomModeVisibility(style: Style?, pillMode: Boolean) {
    if (style == null || !style.isFullyLoaded) return
    val pillVisibility = if (pillMode) Property.VISIBLE else Property.NONE
    val detailVisibility = if (pillMode) Property.NONE else Property.VISIBLE

    style.getLayer("city-pills-layer")?.setProperties(PropertyFactory.visibility(pillVisibility))
    style.getLayer("city-orphans-layer")?.setProperties(PropertyFactory.visibility(pillVisibility))
    style.getLayer("entries-unclustered")?.setProperties(PropertyFactory.visibility(detailVisibility))
    style.getLayer("entries-selected")?.setProperties(PropertyFactory.visibility(detailVisibility))
}

/**
 * Adds a batch of pin images and treats registeredSet's insertion order as recency, evicting the
 * oldest ids beyond maxCount. Example: maxCount 3, set [a,b,c], batch {b,d} gives [a,c,b,d], then
 * a is evicted, leaving [c,b,d]. A batch larger than maxCount evicts some of its own just-added
 * images.
 */
internal fun registerPinTexturesWithLru(
    style: Style,
    batch: Map<String, Bitmap>,
    registeredSet: LinkedHashSet<String>,
    maxCount: Int,
) {
    // Returning here leaves registeredSet unchanged, so none of these ids count as registered.
    if (batch.isEmpty() || !style.isFullyLoaded) return

    val validEntries = HashMap<String, Bitmap>(batch.size)
    batch.forEach { (id, bitmap) ->
        if (!bitmap.isRecycled) {
            // Recycled bitmaps are neither added nor recorded.
            validEntries[id] = bitmap
            // Re-insert so the id moves to the most recently used end.
            registeredSet.remove(id)
            registeredSet += id
        }
    }

    if (validEntries.isNotEmpty()) {
        // All valid images are added in one call.
        style.addImages(validEntries)
    }

    // Evict the least recently registered images beyond the limit.
    while (registeredSet.size > maxCount) {
        val oldestId = registeredSet.first()
        registeredSet.remove(oldestId)
        style.removeImage(oldestId)
    }
}

/**
 * Writes pins into entries-source.
 */
internal fun updateEntriesGeoJson(
    style: Style,
    pins: List<LocatedPin>,
    registeredNormalIds: Set<String>,
) {
    updatePinCollectionSource(
        style = style,
        sourceId = "entries-source",
        pins = pins,
        registeredNormalIds = registeredNormalIds,
    )
}

/**
 * Writes orphan pins into city-orphans-source.
 */
internal fun updateOrphanPinsGeoJson(
    style: Style,
    orphanPins: List<LocatedPin>,
    registeredNormalIds: Set<String>,
) {
    updatePinCollectionSource(
        style = style,
        sourceId = "city-orphans-source",
        pins = orphanPins,
        registeredNormalIds = registeredNormalIds,
    )
}

/**
 * Replaces the source's whole feature collection, so an empty list clears it.
 */
private fun updatePinCollectionSource(
    style: Style,
    sourceId: String,
    pins: List<LocatedPin>,
    registeredNormalIds: Set<String>,
) {
    val source = style.getSourceAs<GeoJsonSource>(sourceId) ?: return
    source.setGeoJson(
        FeatureCollection.fromFeatures(
            pins.map { located ->
                val iconId =
                    if (located.photoPath != null && located.pinIconId in registeredNormalIds) {
                        located.pinIconId
                    } else {
                        "pin-placeholder"
                    }
                // GeoJSON points take longitude first, then latitude.
                Feature.fromGeometry(
                    Point.fromLngLat(located.latLng.longitude, located.latLng.latitude),
                ).apply {
                    addStringProperty("entry_id", located.entryId)
                    addStringProperty("icon_id", iconId)
                    addNumberProperty("angle", located.angleDeg)
                }
            },
        ),
    )
}

/**
 * Puts one feature per pill at its cluster's centroid, using the spec's imageId as the icon; pill
 * features carry no angle.
 */
internal fun updateCityPillsGeoJson(
    style: Style,
    pillSpecs: List<CityPillRenderSpec>,
) {
    val source = style.getSourceAs<GeoJsonSource>("city-pills-source") ?: return
    source.setGeoJson(
        FeatureCollection.fromFeatures(
            pillSpecs.map { pillSpec ->
                Feature.fromGeometry(
                    Point.fromLngLat(pillSpec.cluster.centroidLon, pillSpec.cluster.centroidLat),
                ).apply {
                    addStringProperty("cluster_id", pillSpec.cluster.id)
                    addStringProperty("icon_id", pillSpec.imageId)
                }
            },
        ),
    )
}

/**
 * Tries the exact tap point first and falls back to the wider hit rectangle, so near-miss taps
 * still find a feature. Returns the first match in either query, or null if both are empty.
 */
private fun queryTopFeature(
    map: MapLibreMap,
    point: PointF,
    hitRect: RectF,
    layerId: String,
): Feature? {
    val exactFeatures = map.queryRenderedFeatures(point, layerId)
    if (exactFeatures.isNotEmpty()) return exactFeatures.first()
    return map.queryRenderedFeatures(hitRect, layerId).firstOrNull()
}

/**
 * Returns null for non-point geometry; note that LatLng takes latitude first.
 */
private fun Feature.featureLatLng(): LatLng? =
    (geometry() as? Point)?.let { LatLng(it.latitude(), it.longitude()) }
