/*
 * Lists the selectable app languages, each with its stored raw value, the tag applied as locale
 * and a label in that language.
 */
package com.quaririo.zhengdian.data.prefs

/**
 * App 内语言偏好。对应 BCP 47 tag；SYSTEM 跟随系统语言。
 *
 * 每项附原生语言名。
 */
enum class AppLanguage(val rawValue: String, val bcp47Tag: String, val nativeLabel: String) {
    /**
     * setLanguage checks for SYSTEM and clears the locale list instead of using this tag.
     */
    SYSTEM("system", "", ""),
    ZH_HANS("zh-Hans", "zh-CN", "简体中文"),
    ZH_HANT("zh-Hant", "zh-Hant", "繁體中文"),
    EN("en", "en", "English"),
    JA("ja", "ja", "日本語"),
    KO("ko", "ko", "한국어"),
    DE("de", "de", "Deutsch"),
    FR("fr", "fr", "Français"),
    ES("es", "es", "Español"),
    PT("pt", "pt-BR", "Português"),
    RU("ru", "ru", "Русский"),
    AR("ar", "ar", "العربية"),
    TR("tr", "tr", "Türkçe");

    companion object {
        /**
         * Matches the stored rawValue, not the tag: ZH_HANS is stored as "zh-Hans" but applied as
         * "zh-CN". Null or unknown gives SYSTEM.
         */
        fun fromRaw(raw: String?): AppLanguage =
            entries.firstOrNull { it.rawValue == raw } ?: SYSTEM
    }
}
