/*
 * Persists user settings in a Preferences DataStore and exposes them as a flow of UserPreferences.
 * Reading decodes each stored string through the matching fromRaw, so absent or unknown values
 * fall back to defaults instead of failing. Each setter writes one key in its own edit
 * transaction, so concurrent setters don't overwrite each other's keys. setLanguage also applies
 * the choice to AppCompatDelegate so the app locale follows the stored value.
 */
package com.quaririo.zhengdian.data.prefs

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.theme.AppearancePreference
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate holds one DataStore for this file name, so every repository instance shares
 * it; DataStore does not allow two active instances over the same file.
 */
private val Context.userPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "zhengdian_prefs"
)

class UserPreferencesRepository(
    private val context: Context,
) {
    // Rebuilds the whole snapshot whenever any stored key changes, and collectors first get the
    // current values. Haptics is the only boolean and defaults to true when unset.
    val preferences: Flow<UserPreferences> =
        context.userPreferencesDataStore.data.map { prefs ->
            UserPreferences(
                appearance = AppearancePreference.fromRaw(prefs[Keys.APPEARANCE]),
                fontStyle = FontStylePreference.fromRaw(prefs[Keys.FONT_STYLE]),
                language = AppLanguage.fromRaw(prefs[Keys.LANGUAGE]),
                weekStart = WeekStartPreference.fromRaw(prefs[Keys.WEEK_START]),
                hapticsEnabled = prefs[Keys.HAPTICS] ?: true,
                homeJournalMode = HomeJournalMode.fromRaw(prefs[Keys.HOME_JOURNAL_MODE]),
                feedLayout = FeedLayout.fromRaw(prefs[Keys.FEED_LAYOUT]),
                calendarViewMode = CalendarViewMode.fromRaw(prefs[Keys.CALENDAR_VIEW_MODE]),
                cupWallVisualStyle = CupStickerVisualStyle.fromRaw(
                    prefs[Keys.CUP_WALL_VISUAL_STYLE],
                    CupStickerVisualStyle.RAW_STICKER,
                ),
            )
        }

    suspend fun setAppearance(appearance: AppearancePreference) {
        context.userPreferencesDataStore.edit { it[Keys.APPEARANCE] = appearance.rawValue }
    }

    suspend fun setFontStyle(fontStyle: FontStylePreference) {
        context.userPreferencesDataStore.edit { it[Keys.FONT_STYLE] = fontStyle.rawValue }
    }

    // The stored value is written first; if the edit throws, the locale is not applied.
    suspend fun setLanguage(language: AppLanguage) {
        context.userPreferencesDataStore.edit { it[Keys.LANGUAGE] = language.rawValue }
        // Worked case: PT stores "pt" and applies "pt-BR"; SYSTEM applies an empty list, which
        // AppCompat treats as following the system locales.
        val locales = if (language == AppLanguage.SYSTEM) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(language.bcp47Tag)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }

    suspend fun setWeekStart(weekStart: WeekStartPreference) {
        context.userPreferencesDataStore.edit { it[Keys.WEEK_START] = weekStart.rawValue }
    }

    suspend fun setHapticsEnabled(enabled: Boolean) {
        context.userPreferencesDataStore.edit { it[Keys.HAPTICS] = enabled }
    }

    suspend fun setHomeJournalMode(mode: HomeJournalMode) {
        context.userPreferencesDataStore.edit { it[Keys.HOME_JOURNAL_MODE] = mode.rawValue }
    }

    suspend fun setFeedLayout(layout: FeedLayout) {
        context.userPreferencesDataStore.edit { it[Keys.FEED_LAYOUT] = layout.rawValue }
    }

    suspend fun setCalendarViewMode(mode: CalendarViewMode) {
        context.userPreferencesDataStore.edit { it[Keys.CALENDAR_VIEW_MODE] = mode.rawValue }
    }

    suspend fun setCupWallVisualStyle(style: CupStickerVisualStyle) {
        context.userPreferencesDataStore.edit { it[Keys.CUP_WALL_VISUAL_STYLE] = style.rawValue }
    }

    // Each literal is the on-disk key name; renaming one makes existing values read as absent, so
    // that setting falls back to its default.
    private object Keys {
        val APPEARANCE = stringPreferencesKey("appearance")
        val FONT_STYLE = stringPreferencesKey("font_style")
        val LANGUAGE = stringPreferencesKey("app_language")
        val WEEK_START = stringPreferencesKey("week_start")
        val HAPTICS = booleanPreferencesKey("haptics_enabled")
        val HOME_JOURNAL_MODE = stringPreferencesKey("homeJournalMode")
        val FEED_LAYOUT = stringPreferencesKey("feed_layout")
        val CALENDAR_VIEW_MODE = stringPreferencesKey("calendar_view_mode")
        val CUP_WALL_VISUAL_STYLE = stringPreferencesKey("cupWallVisualStyle")
    }
}
