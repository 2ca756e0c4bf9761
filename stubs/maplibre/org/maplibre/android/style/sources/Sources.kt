// Stand-in for MapLibre's org.maplibre.android.style.sources classes (the map SDK's AAR needs its
// native renderer, which cannot load on the JVM). A GeoJSON source keeps the features it is given;
// sources named by a style file (vector tiles) hold none, since no tiles are fetched.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

open class Source internal constructor(
    val id: String,
) {
    /** Called by the style that holds the source, so the map redraws. */
    internal var onChanged: () -> Unit = {}

    internal open val features: List<Feature> get() = emptyList()
}

class GeoJsonOptions {
    /** The stand-in draws every feature as it is; it does no clustering. */
    fun withCluster(@Suppress("UNUSED_PARAMETER") cluster: Boolean): GeoJsonOptions = this
}

class GeoJsonSource(id: String) : Source(id) {
    constructor(id: String, @Suppress("UNUSED_PARAMETER") options: GeoJsonOptions) : this(id)

    override var features: List<Feature> = emptyList()
        private set

    fun setGeoJson(featureCollection: FeatureCollection) {
        features = featureCollection.features().orEmpty().toList()
        onChanged()
    }
}
