// Stand-in for MapLibre's org.maplibre.android.style.layers classes (the map SDK's AAR needs its
// native renderer, which cannot load on the JVM). A layer keeps its properties by name; the
// stand-in MapView draws symbol layers from them (see Style.draw).
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(
    val name: String,
    val value: T,
)

object Property {
    const val VISIBLE: String = "visible"
    const val NONE: String = "none"
}

object PropertyFactory {
    @JvmStatic
    fun visibility(value: String): PropertyValue<String> = PropertyValue("visibility", value)

    @JvmStatic
    fun iconImage(expression: Expression): PropertyValue<Expression> = PropertyValue("icon-image", expression)

    @JvmStatic
    fun iconRotate(expression: Expression): PropertyValue<Expression> = PropertyValue("icon-rotate", expression)

    @JvmStatic
    fun iconSize(value: Float): PropertyValue<Float> = PropertyValue("icon-size", value)

    @JvmStatic
    fun iconAllowOverlap(value: Boolean): PropertyValue<Boolean> = PropertyValue("icon-allow-overlap", value)

    @JvmStatic
    fun iconIgnorePlacement(value: Boolean): PropertyValue<Boolean> = PropertyValue("icon-ignore-placement", value)

    @JvmStatic
    fun iconAnchor(value: String): PropertyValue<String> = PropertyValue("icon-anchor", value)
}

open class Layer internal constructor(
    val id: String,
) {
    internal val properties = HashMap<String, Any?>()

    /** Called by the style that holds the layer, so the map redraws. */
    internal var onChanged: () -> Unit = {}

    internal val isVisible: Boolean get() = properties["visibility"] != Property.NONE

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { this.properties[it.name] = it.value }
        onChanged()
    }
}

class SymbolLayer(
    id: String,
    val sourceId: String,
) : Layer(id) {
    fun withProperties(vararg properties: PropertyValue<*>): SymbolLayer = apply { setProperties(*properties) }
}
