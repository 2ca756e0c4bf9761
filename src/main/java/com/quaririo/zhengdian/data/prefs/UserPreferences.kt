/*
 * Holds one immutable snapshot of every user setting, built by UserPreferencesRepository on each
 * DataStore change.
 */
package com.quaririo.zhengdian.data.prefs

import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.theme.AppearancePreference
import com.quaririo.zhengdian.ui.theme.FontStylePreference

/**
 * Defaults for language, haptics, journal mode, feed layout, calendar view and cup wall style
 * equal what the repository decodes when their keys are absent, so a default instance matches a
 * fresh store for those fields.
 */
data class UserPreferences(
    val appearance: AppearancePreference = AppearancePreference.SYSTEM,
    val fontStyle: FontStylePreference = FontStylePreference.NOTO_SERIF,
    val language: AppLanguage = AppLanguage.SYSTEM,
    val weekStart: WeekStartPreference = WeekStartPreference.SYSTEM,
    val hapticsEnabled: Boolean = true,
    val homeJournalMode: HomeJournalMode = HomeJournalMode.STREAM,
    val feedLayout: FeedLayout = FeedLayout.WALL,
    val calendarViewMode: CalendarViewMode = CalendarViewMode.MONTH,
    val cupWallVisualStyle: CupStickerVisualStyle = CupStickerVisualStyle.RAW_STICKER,
)
