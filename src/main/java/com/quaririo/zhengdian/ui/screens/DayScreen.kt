/*
 * Shows the entries for one calendar day. It takes the full entry list and an epoch day, then
 * keeps only the entries whose timestamp falls on that date in the device's time zone, newest
 * first. These appear as EntryListRow items under a top bar titled with the formatted date. When
 * nothing matches, an empty-state message appears instead of the list. The back button and each
 * row fire a haptic before calling the caller's callbacks, so navigation and photo lookup stay
 * with the caller.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun DayScreen(
    epochDay: Long,
    entries: List<EntryWithPhotos>,
    resolvePhoto: (String) -> File?,
    onBack: () -> Unit,
    onEntryClick: (String) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    val fallbackTitle = stringResource(R.string.default_meal_title)
    // Zone and locale are read on every composition and used as remember keys, so a change to the
    // system default zone or locale recomputes the title and the filtering.
    val zone = ZoneId.systemDefault()
    val locale = Locale.getDefault()
    val date = remember(epochDay) { LocalDate.ofEpochDay(epochDay) }
    val headerTitle = remember(date, locale) {
        // A "zh" language gives the month number followed by 月, the day number followed by 日, and
        // the weekday. Other languages give the abbreviated month, day number and abbreviated
        // weekday, all localized by the same locale.
        val pattern = if (locale.language.startsWith("zh")) "M月d日 · EEE" else "MMM d · EEE"
        DateTimeFormatter.ofPattern(pattern, locale).format(date)
    }
    // Each datetime is epoch milliseconds turned into a local date in zone, so the day boundary
    // follows the device. For example, an entry at 23:30 UTC belongs to the next date in a UTC+8
    // zone and is dropped here. The caller may therefore pass entries from many days.
    val dayEntries = remember(entries, date, zone) {
        entries.filter {
            Instant.ofEpochMilli(it.entry.datetime).atZone(zone).toLocalDate() == date
        }.sortedByDescending { it.entry.datetime }
    }
    val triggerHaptic = rememberShikeHaptic()
    // The transparent container and zero insets leave the background and any inset padding to
    // whatever hosts this screen.
    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = { Text(headerTitle, color = colors.ink, style = type.sectionTitle) },
                navigationIcon = {
                    val backClick = remember(triggerHaptic, onBack) { { triggerHaptic(); onBack() } }
                    IconButton(onClick = backClick) {
                        Icon(
                            Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = stringResource(R.string.action_back),
                            tint = colors.ink,
                        )
                    }
                },
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = colors.ink,
                ),
            )
        },
    ) { padding ->
        if (dayEntries.isEmpty()) {
            // Reached only when the filter leaves no entries, including when entries itself is
            // empty.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Outlined.Restaurant,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = colors.inkFaint,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.empty_day), color = colors.inkDim, style = type.sectionTitle)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.empty_day_first_meal_hint),
                        color = colors.inkFaint,
                        style = type.body,
                    )
                }
            }
            // Leaves the content lambda early, so the LazyColumn below is composed only for a
            // non-empty day.
            return@Scaffold
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows are keyed by entry id, so Compose keeps each row's state attached to its entry
            // when the order changes. Two entries with the same id on one day would break this,
            // because lazy list keys must be unique. A null contentType puts every row in one
            // reuse pool.
            items(
                items = dayEntries,
                key = { it.entry.id },
                contentType = { null },
            ) { item ->
                val onClick = remember(triggerHaptic, onEntryClick, item) {
                    { triggerHaptic(); onEntryClick(item.entry.id) }
                }
                // The click lambda is remembered per item, so its identity stays stable across
                // recompositions until the item or a callback changes. The haptic runs before
                // onEntryClick receives the entry id.
                EntryListRow(
                    item = item,
                    resolvePhoto = resolvePhoto,
                    fallbackTitle = fallbackTitle,
                    onClick = onClick,
                )
            }
        }
    }
}
