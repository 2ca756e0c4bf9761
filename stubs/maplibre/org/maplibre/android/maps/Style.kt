// Stand-in for MapLibre's org.maplibre.android.maps.Style (the map SDK's AAR needs its native
// renderer, which cannot load on the JVM). A style is read from its JSON: the background colour and
// the ids of its sources and layers. It keeps the sources, layers and images that the app adds, and
// draws each feature of a visible symbol layer as its icon image at the feature's projected place.
package org.maplibre.android.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class Style internal constructor(json: String) {
    class Builder {
        internal var json: String? = null
            private set

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    private val sources = LinkedHashMap<String, Source>()
    private val layers = ArrayList<Layer>()
    private val images = HashMap<String, Bitmap>()
    internal var backgroundColor: Int? = null
        private set

    /** Set by the map that shows the style, so it redraws on every change. */
    internal var onChanged: () -> Unit = {}

    /** False until the map has loaded the style, and again once another style replaces it. */
    var isFullyLoaded: Boolean = false
        internal set

    init {
        val root = Json.parseToJsonElement(json).jsonObject
        root["sources"]?.jsonObject?.keys?.forEach { id -> addSource(Source(id)) }
        root["layers"]?.jsonArray?.forEach { element ->
            val layer = element.jsonObject
            val id = layer.getValue("id").jsonPrimitive.content
            val type = layer["type"]?.jsonPrimitive?.content
            val source = layer["source"]?.jsonPrimitive?.content
            if (type == "background") {
                val paint = layer["paint"] as? JsonObject
                backgroundColor = paint?.get("background-color")?.jsonPrimitive?.content?.let(Color::parseColor)
            }
            val visibility = (layer["layout"] as? JsonObject)?.get("visibility")?.jsonPrimitive?.content
            addLayer(
                if (type == "symbol" && source != null) SymbolLayer(id, source) else Layer(id),
            )
            visibility?.let { getLayer(id)?.setProperties(PropertyFactory.visibility(it)) }
        }
    }

    fun getSource(id: String): Source? = sources[id]

    inline fun <reified T : Source> getSourceAs(id: String): T? = getSource(id) as? T

    fun addSource(source: Source) {
        source.onChanged = { onChanged() }
        sources[source.id] = source
        onChanged()
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    /** Layers draw in the order added, the last on top. */
    fun addLayer(layer: Layer) {
        layer.onChanged = { onChanged() }
        layers.removeAll { it.id == layer.id }
        layers += layer
        onChanged()
    }

    fun addImage(name: String, bitmap: Bitmap) {
        images[name] = bitmap
        onChanged()
    }

    fun addImages(images: Map<String, Bitmap>) {
        this.images.putAll(images)
        onChanged()
    }

    fun removeImage(name: String) {
        images.remove(name)
        onChanged()
    }

    internal fun draw(canvas: Canvas, viewport: Viewport) {
        canvas.drawColor(backgroundColor ?: Color.TRANSPARENT)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val matrix = Matrix()
        placedSymbols(viewport).forEach { symbol ->
            matrix.reset()
            matrix.postTranslate(-symbol.image.width / 2f, -symbol.image.height / 2f)
            matrix.postScale(symbol.size, symbol.size)
            matrix.postRotate(symbol.rotation)
            matrix.postTranslate(symbol.center.x, symbol.center.y)
            canvas.drawBitmap(symbol.image, matrix, paint)
        }
    }

    /** Features of [layerIds] (all layers when empty) whose icon meets [box], topmost first. */
    internal fun query(viewport: Viewport, box: RectF, layerIds: Array<out String>): List<Feature> =
        placedSymbols(viewport)
            .filter { (layerIds.isEmpty() || it.layerId in layerIds) && RectF.intersects(it.bounds, box) }
            .map { it.feature }
            .reversed()

    private class PlacedSymbol(
        val layerId: String,
        val feature: Feature,
        val image: Bitmap,
        val center: PointF,
        val size: Float,
        val rotation: Float,
    ) {
        val bounds: RectF
            get() {
                val halfWidth = image.width * size / 2
                val halfHeight = image.height * size / 2
                return RectF(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth, center.y + halfHeight)
            }
    }

    /** Symbols in drawing order; features without a point or a registered image are not drawn. */
    private fun placedSymbols(viewport: Viewport): List<PlacedSymbol> =
        layers.filterIsInstance<SymbolLayer>().filter { it.isVisible }.flatMap { layer ->
            sources[layer.sourceId]?.features.orEmpty().mapNotNull { feature ->
                val point = feature.geometry() as? Point ?: return@mapNotNull null
                val imageName = layer.resolve("icon-image", feature)?.toString() ?: return@mapNotNull null
                val image = images[imageName]?.takeIf { !it.isRecycled } ?: return@mapNotNull null
                PlacedSymbol(
                    layerId = layer.id,
                    feature = feature,
                    image = image,
                    center = viewport.toScreen(LatLng(point.latitude(), point.longitude())),
                    size = (layer.resolve("icon-size", feature) as? Number)?.toFloat() ?: 1f,
                    rotation = (layer.resolve("icon-rotate", feature) as? Number)?.toFloat() ?: 0f,
                )
            }
        }

    private fun Layer.resolve(name: String, feature: Feature): Any? =
        when (val value = properties[name]) {
            is Expression -> value.evaluate(feature)
            else -> value
        }
}
