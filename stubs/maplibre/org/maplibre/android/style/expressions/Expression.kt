// Stand-in for MapLibre's org.maplibre.android.style.expressions.Expression (the map SDK's AAR
// needs its native renderer, which cannot load on the JVM). Only the "get" expression, which reads
// a feature property.
package org.maplibre.android.style.expressions

import org.maplibre.geojson.Feature

class Expression private constructor(
    private val propertyName: String,
) {
    /** The property's string or number, or null when the feature lacks it. */
    internal fun evaluate(feature: Feature): Any? {
        val value = feature.getProperty(propertyName)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
            ?: return null
        return if (value.isNumber) value.asNumber else value.asString
    }

    companion object {
        @JvmStatic
        fun get(key: String): Expression = Expression(key)
    }
}
