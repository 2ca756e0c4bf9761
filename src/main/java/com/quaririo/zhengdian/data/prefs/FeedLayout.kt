/*
 * Two feed layouts keyed by their stored string; a missing or unknown value reads as WALL.
 */
package com.quaririo.zhengdian.data.prefs

/** 日记流的两档视图：瀑布流拼贴（默认）/ 单列卡片。 */
enum class FeedLayout(val rawValue: String) {
    WALL("wall"),
    LIST("list");

    companion object {
        fun fromRaw(raw: String?): FeedLayout = entries.firstOrNull { it.rawValue == raw } ?: WALL
    }
}
