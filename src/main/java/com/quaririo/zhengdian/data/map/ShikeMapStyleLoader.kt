/*
 * Reads a map contract and light and dark style JSON from app assets, keeps them in process-wide
 * volatile caches, and rewrites label layers so their text follows the app's language. The
 * contract drives the other steps: map options take their CJK font family from it, style loading
 * takes the asset path from it, and localization takes its name-field lists and target layer IDs
 * from it. All cache fills use double-checked locking on this object, so concurrent first calls
 * read each asset once. Separate helpers spread markers that share a coordinate and turn hex
 * strings into ARGB ints.
 */
package com.quaririo.zhengdian.data.map

import android.content.Context
import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.Style
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

object ShikeMapStyleLoader {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private const val CONTRACT_ASSET_PATH = "map/map-contract.json"

    @Volatile
    private var cachedContract: ShikeMapContract? = null

    @Volatile
    private var cachedRawLightStyle: String? = null

    @Volatile
    private var cachedRawDarkStyle: String? = null

    @Volatile
    private var mapLibreInitialized = false

    /**
     * The volatile flag lets later calls skip the lock, and the second check inside the lock keeps
     * two racing callers from both calling getInstance. Passing applicationContext keeps an
     * Activity from being held by MapLibre.
     */
    fun ensureMapLibreInitialized(context: Context) {
        if (mapLibreInitialized) return
        synchronized(this) {
            if (mapLibreInitialized) return
            MapLibre.getInstance(context.applicationContext)
            mapLibreInitialized = true
        }
    }

    fun createMapOptions(
        context: Context,
        foregroundLoadColorArgb: Int? = null,
    ): MapLibreMapOptions {
        val contract = loadContract(context)
        val ideographFontFamily =
            contract.tileProvider.cjkLocalFont.android.ideographFontFamily
        // CJK glyphs are drawn with the contract's local ideograph font family, and
        // textureMode(true) selects TextureView rendering.
        return MapLibreMapOptions.createFromAttributes(context)
            .localIdeographFontFamilyEnabled(true)
            .localIdeographFontFamily(ideographFontFamily)
            .textureMode(true)
            .also { options ->
                if (foregroundLoadColorArgb != null) {
                    options.foregroundLoadColor(foregroundLoadColorArgb)
                }
            }
    }

    fun loadContract(context: Context): ShikeMapContract {
        cachedContract?.let { return it }
        return synchronized(this) {
            // Any failure in reading or parsing falls back to a default ShikeMapContract(), and
            // that default is cached too, so a broken asset is not retried for the rest of the
            // process.
            cachedContract ?: runCatching {
                parseContract(readAssetText(context, CONTRACT_ASSET_PATH))
            }.getOrElse { ShikeMapContract() }.also { cachedContract = it }
        }
    }

    fun parseContract(rawJson: String): ShikeMapContract = json.decodeFromString(rawJson)

    fun loadLocalizedStyleJson(
        context: Context,
        isDark: Boolean,
        languageCode: String = resolveContractLanguageCode(context),
    ): String {
        val contract = loadContract(context)
        val rawStyle = loadRawStyleJson(context, isDark, contract)
        return localizeStyleJson(rawStyle, languageCode, contract)
    }

    /** Sets the localized light or dark style on [map]. */
    fun applyStyle(
        map: MapLibreMap,
        context: Context,
        isDark: Boolean,
        languageCode: String,
    ) {
        // The contract, the style asset and the localization are all resolved synchronously on the
        // calling thread before setStyle runs.
        map.setStyle(Style.Builder().fromJson(loadLocalizedStyleJson(context, isDark, languageCode)))
    }

    private fun loadRawStyleJson(
        context: Context,
        isDark: Boolean,
        contract: ShikeMapContract,
    ): String {
        // Only the raw text is cached, one slot per theme, so localization runs again on every
        // call and a language change takes effect at once. A missing asset throws here because
        // nothing catches it.
        val cached = if (isDark) cachedRawDarkStyle else cachedRawLightStyle
        if (cached != null) return cached
        return synchronized(this) {
            val cachedLocked = if (isDark) cachedRawDarkStyle else cachedRawLightStyle
            if (cachedLocked != null) return cachedLocked
            val assetPath = if (isDark) {
                contract.tileProvider.styleDark
            } else {
                contract.tileProvider.styleLight
            }
            readAssetText(context, assetPath).also {
                if (isDark) cachedRawDarkStyle = it else cachedRawLightStyle = it
            }
        }
    }

    fun resolveContractLanguageCode(context: Context): String {
        // The per-app locale set through AppCompat comes first, then the first configuration
        // locale, then the JVM default.
        val locale = if (!AppCompatDelegate.getApplicationLocales().isEmpty) {
            AppCompatDelegate.getApplicationLocales()[0]
        } else {
            context.resources.configuration.locales.let { locales ->
                if (!locales.isEmpty) locales[0] else Locale.getDefault()
            }
        }
        return resolveContractLanguageCode(locale)
    }

    fun resolveContractLanguageCode(locale: Locale?): String {
        if (locale == null) return "zh-Hans"
        val languageCode = locale.language.lowercase(Locale.ROOT)
        return when (languageCode) {
            "zh" -> {
                val script = locale.script.lowercase(Locale.ROOT)
                val region = locale.country.uppercase(Locale.ROOT)
                val tag = locale.toLanguageTag().lowercase(Locale.ROOT)
                // Example: zh-TW matches on its region, and zh-Hant-CN matches on its script, so
                // both give zh-Hant. zh-CN gives zh-Hans.
                val isTraditional = script == "hant" ||
                    region in setOf("TW", "HK", "MO") ||
                    tag.contains("hant")
                if (isTraditional) "zh-Hant" else "zh-Hans"
            }

            "ja", "ko", "ar", "ru", "es", "fr", "de", "pt", "tr" -> languageCode
            else -> "en"
        }
    }

    /**
     * 将样式中目标 symbol 图层的 text-field 改为按该语言对应的 name 字段依次取值（coalesce）；
     * 该语言没有字段时回退到契约默认语言的字段，再回退到 name:zh-Hans、name:zh 与 name。
     */
    fun localizeStyleJson(
        rawStyleJson: String,
        languageCode: String,
        contract: ShikeMapContract,
    ): String {
        // An empty list for the requested language counts as missing. The chain then tries the
        // contract's default language, and then the fixed Simplified Chinese list.
        val resolvedFields = contract.languageNameFieldMap[languageCode]
            ?.takeIf { it.isNotEmpty() }
            ?: contract.languageNameFieldMap[contract.labelLocalization.defaultLanguage]
            ?: listOf("name:zh-Hans", "name:zh", "name")
        val targetLayerIds = contract.labelLocalization.targetLayerIds.toSet()
        // If no layers are targeted, the style is returned unchanged without being parsed.
        if (targetLayerIds.isEmpty()) return rawStyleJson

        // Example: the fields name:en and name give ["coalesce",["get","name:en"],["get","name"]],
        // which MapLibre evaluates to the first value that is present.
        val textField = buildJsonArray {
            add(JsonPrimitive("coalesce"))
            resolvedFields.forEach { fieldName ->
                add(
                    buildJsonArray {
                        add(JsonPrimitive("get"))
                        add(JsonPrimitive(fieldName))
                    },
                )
            }
        }

        val style = json.parseToJsonElement(rawStyleJson).jsonObject
        val layers = style["layers"]?.jsonArray ?: return rawStyleJson
        val patchedLayers = buildJsonArray {
            layers.forEach { element ->
                val layer = element as? JsonObject
                val id = layer?.get("id")?.jsonPrimitive?.content
                val type = layer?.get("type")?.jsonPrimitive?.content
                // Non-objects, layers without an id, untargeted layers and non-symbol layers are
                // copied as they are, so layer order is kept.
                if (layer == null || id == null || id !in targetLayerIds || type != "symbol") {
                    add(element)
                    return@forEach
                }
                // A missing layout is created. Adding the pair replaces any existing text-field
                // and keeps the other layout keys.
                val layout = layer["layout"] as? JsonObject ?: JsonObject(emptyMap())
                val patchedLayout = JsonObject(
                    layout + ("text-field" to textField),
                )
                add(
                    JsonObject(
                        layer + ("layout" to patchedLayout),
                    ),
                )
            }
        }
        // The result is serialized again, so its whitespace and formatting differ from the asset.
        return JsonObject(style + ("layers" to patchedLayers)).toString()
    }

    fun spreadSameCoordinateWgs84(
        coordinates: List<Pair<Double, Double>>,
        spread: ShikeMapContract.SpreadContract = ShikeMapContract.SpreadContract(),
    ): List<Pair<Double, Double>> {
        // Coordinates that format to the same string at this precision count as duplicates.
        // Locale.US keeps the decimal separator a dot.
        val precision = spread.precisionDecimals.coerceIn(1, 8)
        val key = "%.${precision}f,%.${precision}f"
        val duplicates = HashMap<String, Int>(coordinates.size)
        return coordinates.map { (lat, lng) ->
            val dupKey = key.format(Locale.US, lat, lng)
            val count = duplicates[dupKey] ?: 0
            duplicates[dupKey] = count + 1
            // The first point at a spot stays put, and each later one is placed around it.
            if (count == 0) return@map lat to lng
            // Counts 1 to 6 fall on ring 1 and counts 7 to 12 on ring 2. For example, count 7 gets
            // twice radiusDegrees at an angle of 7 × angleStepRadians.
            val ring = ((count - 1) / 6) + 1
            val angle = count * spread.angleStepRadians
            val radius = spread.radiusDegrees * ring
            // Sine offsets latitude and cosine offsets longitude. The next line clamps the results
            // to ±89.9 and ±179.9 rather than wrapping them.
            val offLat = sin(angle) * radius
            val offLng = cos(angle) * radius
            (lat + offLat).coerceIn(-89.9, 89.9) to (lng + offLng).coerceIn(-179.9, 179.9)
        }
    }

    fun parseHexColorArgb(hex: String, alphaOverride: Double? = null): Int {
        val normalized = hex.trim().removePrefix("#")
        // A string that is not hex yields opaque black.
        val parsed = normalized.toLongOrNull(16) ?: return Color.BLACK
        // Only 6- and 8-digit forms keep their low 24 colour bits. Any other valid length gives
        // RGB 0 with the alpha rules below.
        val rgb = when (normalized.length) {
            6, 8 -> parsed.toInt() and 0x00FFFFFF
            else -> 0
        }
        // The override is scaled and rounded, so 0.5 gives 128. Without one, "#80FF0000" takes
        // alpha 0x80 from its top byte.
        val alpha = if (alphaOverride != null) {
            (alphaOverride.coerceIn(0.0, 1.0) * 255).roundToInt()
        } else if (normalized.length == 8) {
            ((parsed shr 24) and 0xFF).toInt()
        } else {
            255
        }
        return (alpha shl 24) or rgb
    }

    /**
     * The whole asset is read as UTF-8, and use closes the stream even on error.
     */
    private fun readAssetText(context: Context, assetPath: String): String =
        context.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
}
