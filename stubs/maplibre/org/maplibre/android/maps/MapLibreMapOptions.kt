// Stand-in for MapLibre's org.maplibre.android.maps.MapLibreMapOptions (the map SDK's AAR needs its
// native renderer, which cannot load on the JVM). Only the colour shown before a style loads is
// used; the stand-in draws no text and has no texture mode.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color

class MapLibreMapOptions private constructor() {
    internal var foregroundLoadColor: Int = Color.LTGRAY
        private set

    fun localIdeographFontFamilyEnabled(@Suppress("UNUSED_PARAMETER") enabled: Boolean): MapLibreMapOptions = this

    fun localIdeographFontFamily(@Suppress("UNUSED_PARAMETER") fontFamily: String): MapLibreMapOptions = this

    fun textureMode(@Suppress("UNUSED_PARAMETER") textureMode: Boolean): MapLibreMapOptions = this

    fun foregroundLoadColor(loadColor: Int): MapLibreMapOptions = apply { foregroundLoadColor = loadColor }

    companion object {
        @JvmStatic
        fun createFromAttributes(@Suppress("UNUSED_PARAMETER") context: Context): MapLibreMapOptions = MapLibreMapOptions()
    }
}
