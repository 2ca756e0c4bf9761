/*
 * Checks the map style assets through ShikeMapStyleLoader and the coordinate conversion in
 * CoordTransform. The styles come back as JSON strings; the layer helper parses a string and finds
 * a layer by id, so the tests can read its paint and layout values. The label-localization
 * contract lists the layers whose text-field is rewritten into a coalesce over language-specific
 * name properties.
 */
package com.quaririo.zhengdian.data.map

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.math.abs

/** The bundled map contract and styles, and the coordinate transform. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MapDataTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * getValue and first both throw NoSuchElementException when the layers key or the layer id is
     * missing, which fails the test.
     */
    private fun layer(styleJson: String, id: String) =
        Json.parseToJsonElement(styleJson).jsonObject.getValue("layers").jsonArray
            .first { it.jsonObject["id"]?.jsonPrimitive?.content == id }.jsonObject

    @Test
    fun styleLoaderGivesTheLightAndTheDarkStyleWithLocalizedLabels() {
        assertEquals(listOf("place-city"), ShikeMapStyleLoader.loadContract(app).labelLocalization.targetLayerIds)

        val light = ShikeMapStyleLoader.loadLocalizedStyleJson(app, isDark = false, languageCode = "en")
        // The light and dark files differ in background colour, and each one is loaded with a
        // different language.
        val dark = ShikeMapStyleLoader.loadLocalizedStyleJson(app, isDark = true, languageCode = "zh-Hant")
        fun background(style: String) =
            layer(style, "background").getValue("paint").jsonObject.getValue("background-color").jsonPrimitive.content
        assertEquals("#EFE3CC", background(light))
        assertEquals("#1F1812", background(dark))

        fun textField(style: String) = layer(style, "place-city").getValue("layout").jsonObject.getValue("text-field")
        // Builds the expression ["coalesce", ["get", f1], ["get", f2], ...], which the patched
        // text-field must equal.
        fun coalesce(vararg fields: String) = JsonArray(
            listOf(JsonPrimitive("coalesce")) + fields.map { JsonArray(listOf(JsonPrimitive("get"), JsonPrimitive(it))) },
        )
        // English falls back to name:latin and then to name.
        assertEquals(coalesce("name:en", "name:latin", "name"), textField(light))
        // zh-Hant falls back to the generic zh and then to name.
        assertEquals(coalesce("name:zh-Hant", "name:zh", "name"), textField(dark))
        // Other layout keys of a patched layer stay.
        assertEquals(JsonPrimitive(14), layer(dark, "place-city").getValue("layout").jsonObject["text-size"])
    }

    @Test
    fun coordinateTransformRoundTripsWithinItsTolerance() {
        // Four mainland points, spread from the east coast to the far west, each make the round
        // trip.
        listOf(39.9042 to 116.4074, 31.2304 to 121.4737, 30.5728 to 104.0668, 43.8 to 87.6).forEach { (lat, lon) ->
            val (gLat, gLon) = CoordTransform.wgs84ToGcj02(lat, lon)
            // The offset in mainland China is some hundreds of metres.
            assertTrue(abs(gLat - lat) + abs(gLon - lon) > 1e-3)
            val (backLat, backLon) = CoordTransform.gcj02ToWgs84(gLat, gLon)
            // The round trip must come back within 1e-8 degrees, which is about a millimetre.
            assertEquals(lat, backLat, 1e-8)
            assertEquals(lon, backLon, 1e-8)
        }
        // Outside mainland China (Tokyo, Taipei) the coordinates pass unchanged.
        assertEquals(35.6762 to 139.6503, CoordTransform.wgs84ToGcj02(35.6762, 139.6503))
        assertEquals(25.033 to 121.5654, CoordTransform.gcj02ToWgs84(25.033, 121.5654))
    }
}
