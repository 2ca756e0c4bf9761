/*
 * City record for offline use whose name is Chinese only when the locale language is "zh", and
 * English otherwise.
 */
package com.quaririo.zhengdian.data.map

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class OfflineCity(
    val lat: Double,
    val lon: Double,
    val zh: String,
    val en: String,
) {
    fun localizedName(locale: Locale = Locale.getDefault()): String {
        return if (locale.language.equals("zh", ignoreCase = true)) zh else en
    }
}
