/*
 * Provides locale helpers for city names: a case-folding CityNames, a locale reduced to simplified
 * or traditional Chinese, and the Unicode scripts expected for a locale. Both locale helpers rely
 * on the private likely-script lookup, which tries ICU first, then the locale's own script, then a
 * fixed language table.
 */
package com.quaririo.zhengdian.data.map

import android.icu.lang.UCharacter
import android.icu.util.ULocale
import java.util.Locale

/**
 * Uses ICU default (non-Turkic) full case folding.
 */
val androidCityNames = CityNames { UCharacter.foldCase(it, true) }

fun cityLocale(locale: Locale): Locale {
    if (!locale.language.equals("zh", ignoreCase = true)) return locale
    // Region and other parts are dropped, so zh-TW without a script becomes zh-Hant and zh-CN
    // becomes zh-Hans.
    val script = locale.script.ifEmpty { locale.likelyScriptCode() }
    return Locale.forLanguageTag(
        if (script.equals("Hant", ignoreCase = true)) "zh-Hant" else "zh-Hans",
    )
}

fun cityScripts(locale: Locale): Set<Character.UnicodeScript> =
    when (val script = locale.likelyScriptCode()) {
        "Hani", "Hans", "Hant" -> setOf(Character.UnicodeScript.HAN)
        "Jpan" -> setOf(
            Character.UnicodeScript.HAN,
            Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA,
        )
        "Kore" -> setOf(Character.UnicodeScript.HANGUL)
        else -> runCatching { Character.UnicodeScript.forName(script) }
            .getOrNull()
            ?.let { setOf(it) }
            ?: emptySet()
    }

private fun Locale.likelyScriptCode(): String {
    val fromIcu = runCatching {
        ULocale.addLikelySubtags(ULocale.forLocale(this))?.script
    }.getOrNull() ?: ""
    if (fromIcu.isNotEmpty()) return fromIcu
    if (script.isNotEmpty()) return script
    // This table is reached only when ICU and the locale both give no script; an empty language
    // yields an empty code.
    return when (language.lowercase()) {
        "ar", "fa", "ur" -> "Arab"
        "be", "bg", "mk", "ru", "sr", "uk" -> "Cyrl"
        "el" -> "Grek"
        "he", "iw" -> "Hebr"
        "hi" -> "Deva"
        "ja" -> "Jpan"
        "ko" -> "Kore"
        "th" -> "Thai"
        "zh" -> if (country.uppercase() in setOf("TW", "HK", "MO")) "Hant" else "Hans"
        else -> if (language.isNotEmpty()) "Latn" else ""
    }
}
