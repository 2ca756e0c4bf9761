/*
 * Normalizes a city name into a comparison key: whitespace compacted, NFKC, case-folded, suffix
 * stripped; blank input gives null.
 */
package com.quaririo.zhengdian.data.map

import java.text.Normalizer

class CityNames(private val foldCase: (String) -> String) {
    fun key(raw: String?): String? = raw?.let(::compactCityWhitespace)?.takeIf(String::isNotEmpty)?.let { stripHanCitySuffix(foldCase(Normalizer.normalize(it, Normalizer.Form.NFKC))) }
}
