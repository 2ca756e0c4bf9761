/*
 * Maps a stored appearance string to an enum constant, and any null or unrecognized value falls
 * back to SYSTEM.
 */
package com.quaririo.zhengdian.ui.theme

enum class AppearancePreference(val rawValue: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        fun fromRaw(raw: String?): AppearancePreference =
            entries.firstOrNull { it.rawValue == raw } ?: SYSTEM
    }
}
