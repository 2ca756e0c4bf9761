/*
 * Maps a stored week-start string to a preference and resolves it to a DayOfWeek, where SYSTEM
 * uses the given locale's week rules.
 */
package com.quaririo.zhengdian.data.prefs

import java.time.DayOfWeek
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * 周视图起始日偏好。`system` 用 `WeekFields.of(Locale).firstDayOfWeek` 兜底匹配系统地区。
 */
enum class WeekStartPreference(val rawValue: String) {
    SYSTEM("system"),
    SUNDAY("sunday"),
    MONDAY("monday");

    fun resolvedFirstDayOfWeek(locale: Locale = Locale.getDefault()): DayOfWeek = when (this) {
        SYSTEM -> WeekFields.of(locale).firstDayOfWeek
        SUNDAY -> DayOfWeek.SUNDAY
        MONDAY -> DayOfWeek.MONDAY
    }

    companion object {
        /**
         * The match is exact and case-sensitive, so null, empty or unknown values such as "Monday"
         * fall back to SYSTEM.
         */
        fun fromRaw(raw: String?): WeekStartPreference =
            entries.firstOrNull { it.rawValue == raw } ?: SYSTEM
    }
}
