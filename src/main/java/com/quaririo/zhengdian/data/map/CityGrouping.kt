package com.quaririo.zhengdian.data.map

import com.quaririo.zhengdian.data.db.EntryEntity

private val uuidPattern =
    Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")

/**
 * Compares by code point rather than by UTF-16 unit. A string that is a prefix of the other sorts
 * first.
 */
internal val entryIdOrder = Comparator<String> { left, right ->
    val l = normalizedId(left)
    val r = normalizedId(right)
    var index = 0
    while (index < minOf(l.length, r.length)) {
        val a = l.codePointAt(index)
        val b = r.codePointAt(index)
        if (a != b) return@Comparator a.compareTo(b)
        // Here a equals b, so both strings advance by the same width.
        index += Character.charCount(a)
    }
    l.length.compareTo(r.length)
}

fun EntryEntity.cityPoint(): CityClusterPoint = CityClusterPoint(id, latitude, longitude, city)

/**
 * Only UUID-shaped ids are lowercased; all other ids keep their case.
 */
internal fun normalizedId(value: String): String =
    value.takeIf { uuidPattern.matches(it) }?.lowercase() ?: value

/**
 * 在 `isWhitespace()` 之外，额外把 U+0085 视为空白。
 */
private fun isCitySpace(c: Char): Boolean = c.isWhitespace() || c == '\u0085'

internal fun compactCityWhitespace(value: String): String =
    buildString {
        var pending = false
        value.forEach { c ->
            if (isCitySpace(c)) {
                // Whitespace before the first character and after the last is dropped, and inner
                // runs become one space. For example, " a \t b " becomes "a b".
                pending = isNotEmpty()
            } else {
                if (pending) append(' ')
                pending = false
                append(c)
            }
        }
    }

internal fun scripts(name: String): Set<Character.UnicodeScript> =
    buildSet {
        name.codePoints().forEach { codePoint ->
            val script = Character.UnicodeScript.of(codePoint)
            if (script != Character.UnicodeScript.COMMON && script != Character.UnicodeScript.INHERITED) add(script)
        }
    }

/**
 * 去掉首尾空白（含 U+0085），空串返回 null，再去掉纯汉字城市名末尾的“市”。
 */
fun normalizeCityDisplayName(rawCity: String?): String? {
    val trimmed =
        rawCity?.trim { isCitySpace(it) }
            ?: return null
    return trimmed.ifEmpty { null }?.let(::stripHanCitySuffix)
}

internal fun stripHanCitySuffix(value: String): String =
    value
        .takeIf {
            // Needs at least three Han code points, so a two-character name keeps its "市". For
            // example, "北京市" becomes "北京".
            it.endsWith("市") &&
                it.codePointCount(0, it.length) >= 3 &&
                it.codePoints().allMatch { codePoint -> Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN }
        }?.dropLast(1)
        ?: value
