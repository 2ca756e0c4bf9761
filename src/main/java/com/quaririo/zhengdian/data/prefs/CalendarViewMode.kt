/*
 * Two calendar view modes keyed by their stored string; a missing or unknown value reads as MONTH.
 */
package com.quaririo.zhengdian.data.prefs

/** 日历视图模式。以 rawValue 字符串标识。 */
enum class CalendarViewMode(val rawValue: String) {
    MONTH("month"),
    WEEK("week");

    companion object {
        fun fromRaw(raw: String?): CalendarViewMode = entries.firstOrNull { it.rawValue == raw } ?: MONTH
    }
}
