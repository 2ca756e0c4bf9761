// Stand-in for MapLibre's org.maplibre.android.MapLibre (the native renderer's entry point, which
// cannot load on the JVM). It only keeps the one instance per process that the app initialises.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(
    @Suppress("unused") private val context: Context,
) {
    companion object {
        @Volatile
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
