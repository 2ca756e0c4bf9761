/*
 * Renders one row of the journal stream for a given index. The item's type decides which row is
 * drawn: a today prompt, a month chapter header or a day row. Each branch passes the constructor's
 * shared values (font, locale, zone, callbacks) to its row composable, along with a remembered
 * handler built from the haptic trigger and that row's own action. After the row it adds a spacer
 * whose height depends on the item kind and on what follows, except at the last position of
 * streamItems.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.data.map.CityDisplay

import java.io.File
import java.time.ZoneId
import java.time.YearMonth
import java.util.Locale

internal class StreamItemContent(
    private val items: List<HomeJournalStreamLogic.StreamListItem>,
    private val streamItems: List<HomeJournalStreamLogic.StreamListItem>,
    private val shikeFont: FontFamily,
    private val triggerHaptic: () -> Unit,
    private val onStartAddEntry: () -> Unit,
    private val locale: Locale,
    private val onOpenMonthRecap: (YearMonth) -> Unit,
    private val cities: CityDisplay?,
    private val zone: ZoneId,
    private val highlightedEntryId: String?,
    private val resolvePhoto: (String) -> File?,
    private val onEntryClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The item is read from items, but the lookahead and the last-index test use streamItems.
        // getOrNull returns null past the end, so a day row with nothing after it falls to the
        // 14dp case.
        val next = streamItems.getOrNull(index + 1)
        // A day row directly followed by a month header gets the smaller gap.
        val gapAfter = when (item) {
            is HomeJournalStreamLogic.StreamListItem.TodayPrompt -> 14.dp

            is HomeJournalStreamLogic.StreamListItem.MonthChapterHeader -> 6.dp

            is HomeJournalStreamLogic.StreamListItem.DayRow ->
                if (next is HomeJournalStreamLogic.StreamListItem.MonthChapterHeader) 6.dp else 14.dp
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            when (item) {
                is HomeJournalStreamLogic.StreamListItem.TodayPrompt -> TodayPendingPromptRow(
                    shikeFont,
                    remember(triggerHaptic, onStartAddEntry) {
                        // Keyed on both callbacks, so the action object is kept across
                        // recompositions and rebuilt only when one of them changes.
                        HapticAddEntryAction(
                            triggerHaptic,
                            onStartAddEntry,
                        )
                    },
                )

                is HomeJournalStreamLogic.StreamListItem.MonthChapterHeader ->
                    StreamMonthChapterHeader(
                        item.yearMonth,
                        item.showYear,
                        item.mealCount,
                        locale,
                        shikeFont,
                        remember(triggerHaptic, onOpenMonthRecap, item) {
                            // The item is one of the keys, so the remembered action always follows
                            // the header currently shown at this index.
                            HapticMonthRecapAction(
                                triggerHaptic,
                                onOpenMonthRecap,
                                item,
                            )
                        },
                    )

                is HomeJournalStreamLogic.StreamListItem.DayRow -> DayJournalRow(
                    item.date,
                    item.isToday,
                    item.chronologicalMeals,
                    cities,
                    zone,
                    locale,
                    shikeFont,
                    highlightedEntryId,
                    resolvePhoto,
                    remember(triggerHaptic, onEntryClick) {
                        EntryClickHandler(
                            triggerHaptic,
                            onEntryClick,
                        )
                    },
                )
            }
            // No spacer is added after the row at streamItems.lastIndex. For example, with three
            // stream items, indices 0 and 1 get a gap and index 2 does not.
            if (index < streamItems.lastIndex) Spacer(Modifier.height(gapAfter))
        }
    }
}
