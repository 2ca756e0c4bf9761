package com.quaririo.zhengdian.ui.theme

/**
 * 正点的「字体风格」设置。
 *
 * - [NOTO_SERIF]：内置 Noto Serif SC SemiBold，默认值。
 * - [SYSTEM]：系统默认字体。
 * - [WENKAI]：远程拉取的 LXGW WenKai Screen。
 */
enum class FontStylePreference(val rawValue: String) {
    /**
     * fromRaw matches on these raw strings. If one is changed, the old string stops matching and
     * falls back to the default.
     */
    NOTO_SERIF("notoserif"),
    SYSTEM("system"),
    WENKAI("wenkai");

    companion object {
        /** 内置 Noto Serif SC asset 文件名。 */
        const val NOTO_SERIF_ASSET_FILE: String = "NotoSerifSC-SemiBold.ttf"

        /** 远程拉取到的字体文件名。 */
        const val WENKAI_FILENAME: String = "LXGWWenKaiScreen.ttf"

        /** 字体下载地址。 */
        const val WENKAI_REMOTE_URL: String =
            "https://fonts.example/fonts/$WENKAI_FILENAME"

        /**
         * Null or unrecognised values fall back to NOTO_SERIF, the built-in font.
         */
        fun fromRaw(raw: String?): FontStylePreference =
            entries.firstOrNull { it.rawValue == raw } ?: NOTO_SERIF
    }
}
