/*
 * Writes every setting through one UserPreferencesRepository, then reads them back with a second
 * instance, which shows that the values outlive the writer. Comparing the whole UserPreferences
 * object checks every field at once, so any value that failed to persist shows up as a mismatch.
 */
package com.quaririo.zhengdian.data.prefs

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.theme.AppearancePreference
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserPreferencesRepositoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun everySettingIsReadBackByANewRepository() = runBlocking {
        // The writes run in order inside runBlocking and finish before the read below starts.
        UserPreferencesRepository(app).apply {
            setAppearance(AppearancePreference.DARK)
            setFontStyle(FontStylePreference.SYSTEM)
            setLanguage(AppLanguage.JA)
            setWeekStart(WeekStartPreference.MONDAY)
            setHapticsEnabled(false)
            setHomeJournalMode(HomeJournalMode.WALL)
            setFeedLayout(FeedLayout.LIST)
            setCalendarViewMode(CalendarViewMode.WEEK)
            setCupWallVisualStyle(CupStickerVisualStyle.PASTEL_PAPER)
        }
        assertEquals(
            UserPreferences(
                appearance = AppearancePreference.DARK,
                fontStyle = FontStylePreference.SYSTEM,
                language = AppLanguage.JA,
                weekStart = WeekStartPreference.MONDAY,
                hapticsEnabled = false,
                homeJournalMode = HomeJournalMode.WALL,
                feedLayout = FeedLayout.LIST,
                calendarViewMode = CalendarViewMode.WEEK,
                cupWallVisualStyle = CupStickerVisualStyle.PASTEL_PAPER,
            ),
            UserPreferencesRepository(app).preferences.first(),
        )
    }
}
