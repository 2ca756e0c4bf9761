/*
 * Holds map settings as serializable data with a default for every field: tile styles per theme,
 * clustering, pin drawing, static snapshot size, and which label layers get localized names.
 * Nested contracts hang off one root, so decoded input that leaves out a section or field gets the
 * values written here. The companion builds two default values: the label layer list and the
 * per-language fallback chains of name fields.
 */
package com.quaririo.zhengdian.data.map

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, a missing key is not a decoding error under
 * kotlinx.serialization; an empty object gives schemaVersion 1 and all the nested defaults.
 */
@Serializable
data class ShikeMapContract(
    val schemaVersion: Int = 1,
    val tileProvider: TileProviderContract = TileProviderContract(),
    val cluster: ClusterContract = ClusterContract(),
    val pin: PinContract = PinContract(),
    val snapshot: SnapshotContract = SnapshotContract(),
    val labelLocalization: LabelLocalizationContract = LabelLocalizationContract(),
    val languageNameFieldMap: Map<String, List<String>> = defaultLanguageNameFieldMap()
) {
    @Serializable
    data class TileProviderContract(
        val name: String = "OpenFreeMap",
        val styleLight: String = "map/shike-light.json",
        val styleDark: String = "map/shike-dark.json",
        val coordinateSystem: String = "WGS-84",
        val attribution: String = "",
        val cjkLocalFont: CjkLocalFontContract = CjkLocalFontContract()
    )

    @Serializable
    data class CjkLocalFontContract(
        val android: AndroidCjkFontContract = AndroidCjkFontContract()
    )

    @Serializable
    data class AndroidCjkFontContract(
        val ideographFontFamily: String = "sans-serif",
        val preferredCjkFamily: String = "Noto Sans CJK SC"
    )

    @Serializable
    data class ClusterContract(
        val enabled: Boolean = false,
        val radius: Int = 48,
        val maxZoom: Int = 14
    )

    /**
     * Sizes are in points, while textureSizePx is in pixels; selectedScale 1.12 on sizePt 44.0
     * gives 49.28 points for a selected pin.
     */
    @Serializable
    data class PinContract(
        val sizePt: Double = 44.0,
        val selectedScale: Double = 1.12,
        val borderWidthPt: Double = 3.0,
        val cornerRadiusPt: Double = 10.0,
        val maxAngleDegrees: Double = 5.0,
        val maxCachedTextures: Int = 400,
        val textureSizePx: Int = 96,
        val borderColor: ThemeHexPair = ThemeHexPair(
            light = "#FBF7EE",
            dark = "#F0E9DA"
        ),
        val selectedBorderColor: ThemeHexPair = ThemeHexPair(
            light = "#D9722E",
            dark = "#E8915A"
        ),
        val spreadSameCoordinate: SpreadContract = SpreadContract()
    )

    @Serializable
    data class ThemeHexPair(
        val light: String,
        val dark: String
    ) {
        // Picks one of the pair by theme, so borderColor.forTheme(true) gives "#F0E9DA" and
        // forTheme(false) gives "#FBF7EE".
        fun forTheme(isDark: Boolean): String = if (isDark) dark else light
    }

    @Serializable
    data class SpreadContract(
        val precisionDecimals: Int = 5,
        val radiusDegrees: Double = 0.0001,
        val angleStepRadians: Double = 1.15
    )

    /**
     * The pixel size 600 by 360 keeps a 5:3 aspect ratio, while heightPt is set apart in points.
     */
    @Serializable
    data class SnapshotContract(
        val heightPt: Int = 180,
        val widthPx: Int = 600,
        val heightPx: Int = 360,
        val defaultZoom: Double = 15.5,
        val framePaddingPt: Int = 6,
        val outerCornerRadiusPt: Int = 16,
        val innerCornerRadiusPt: Int = 12,
        val timeoutMs: Long = 5000,
        val pinSizePt: Int = 30
    )

    @Serializable
    data class LabelLocalizationContract(
        val defaultLanguage: String = "zh-Hans",
        val targetLayerIds: List<String> = defaultTargetLayerIds()
    )

    companion object {
        /**
         * Builds a fresh list of 13 layer ids on each call.
         */
        fun defaultTargetLayerIds(): List<String> = listOf(
            "water-label",
            "road-label-minor",
            "road-label-major",
            "poi-landmark",
            "poi-transit",
            "place-neighbourhood",
            "place-district",
            "place-town",
            "place-state",
            "place-city",
            "place-city-capital",
            "place-country-minor",
            "place-country-major"
        )

        /**
         * Maps a language tag to the name fields to try, in order. For example, "en" tries
         * "name:en", then "name:latin", then "name". Every chain ends with plain "name". The
         * default language "zh-Hans" has its own key.
         */
        fun defaultLanguageNameFieldMap(): Map<String, List<String>> = mapOf(
            "zh-Hans" to listOf("name:zh-Hans", "name:zh", "name"),
            "zh-Hant" to listOf("name:zh-Hant", "name:zh", "name"),
            "en" to listOf("name:en", "name:latin", "name"),
            "ja" to listOf("name:ja", "name"),
            "ko" to listOf("name:ko", "name"),
            "de" to listOf("name:de", "name:latin", "name"),
            "fr" to listOf("name:fr", "name:latin", "name"),
            "es" to listOf("name:es", "name:latin", "name"),
            "pt" to listOf("name:pt", "name:latin", "name"),
            "ru" to listOf("name:ru", "name"),
            "ar" to listOf("name:ar", "name"),
            "tr" to listOf("name:tr", "name:latin", "name")
        )
    }
}
