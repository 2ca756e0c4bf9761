package com.quaririo.zhengdian.data.prefs

/** Time 页默认日记视图模式。以 rawValue 字符串标识。 */
enum class HomeJournalMode(val rawValue: String) {
    /** 单列卡片流。 */
    STREAM("stream"),

    /** 月历 + 下方日记流：按月浏览。 */
    MONTH("month"),

    /** 拼贴瀑布墙。 */
    WALL("wall");

    companion object {
        /**
         * A null or stale stored value resolves to STREAM.
         */
        fun fromRaw(raw: String?): HomeJournalMode = entries.firstOrNull { it.rawValue == raw } ?: STREAM
    }
}
