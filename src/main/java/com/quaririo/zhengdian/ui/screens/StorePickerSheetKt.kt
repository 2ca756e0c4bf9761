/*
 * Shows a modal bottom sheet for choosing a store name, either from places built from earlier
 * entries or from free text the user types. Entries are grouped by trimmed store name into
 * HistoricalPlace values and ranked. The search query then narrows that list, and it also decides
 * whether a row offering the typed text as a new name appears. Every pick calls haptic(), then
 * onPick with a StorePickResult, then onDismiss, in that order.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CoordTransform
import com.quaririo.zhengdian.ui.components.ConfigureModalBottomSheetWindow
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorePickerSheet(
    visible: Boolean,
    entries: List<EntryWithPhotos>,
    currentStore: String,
    onDismiss: () -> Unit,
    onPick: (StorePickResult) -> Unit,
    onClearStore: () -> Unit,
) {
    // Returning early takes the whole sheet out of composition, so all remembered state, including
    // the query, is dropped while hidden and starts fresh the next time the sheet is shown.
    if (!visible) return
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val haptic = rememberShikeHaptic()
    // Skipping the partially expanded state makes the sheet open straight to full height rather
    // than stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var query by remember(visible) { mutableStateOf("") }
    // The trimmed query drives filtering, the exact-match check and the custom name, while the
    // text field keeps the raw query so leading or trailing spaces the user types are not removed
    // under the cursor.
    val queryTrimmed = query.trim()

    // Rebuilt only when the entries key changes. Entries whose store is null or blank after
    // trimming are dropped, and names differing only by surrounding spaces merge, so "Cafe " and
    // "Cafe" form one place. Places rank by entry count, then by newest datetime: a place with 5
    // entries comes first, and of two places with 3 entries each, the one with the later latest
    // entry comes next.
    val places = remember(entries) {
            entries
                .groupBy { it.entry.store?.trim().orEmpty() }
                .filterKeys { it.isNotEmpty() }
                .map { (name, grouped) ->
                    val sorted = grouped.sortedByDescending { it.entry.datetime }
                    // Coordinates come from the newest entry that passes
                    // CoordTransform.isValidCoordinate, which need not be the newest entry
                    // overall. The city prefers that same entry's non-blank city and otherwise
                    // falls back to the newest non-blank city in the group.
                    val coordEntry = sorted.firstOrNull { item ->
                        CoordTransform.isValidCoordinate(item.entry.latitude, item.entry.longitude)
                    }
                    // first() cannot throw here because groupBy never produces an empty group.
                    HistoricalPlace(
                        name = name,
                        count = grouped.size,
                        latestDatetime = sorted.first().entry.datetime,
                        latestCity = coordEntry?.entry?.city?.trim()?.takeIf { it.isNotEmpty() }
                            ?: sorted.map { it.entry.city?.trim() }.firstOrNull { !it.isNullOrEmpty() },
                        latitude = coordEntry?.entry?.latitude,
                        longitude = coordEntry?.entry?.longitude
                    )
                }
                .sortedWith(
                    compareByDescending<HistoricalPlace> { it.count }
                        .thenByDescending { it.latestDatetime }
                )
    }

    // Matching is a case-insensitive substring test on either the name or the latest city, so
    // searching a city name lists every store last seen there. An empty query returns the full
    // ranked list unchanged.
    val filteredPlaces = remember(places, queryTrimmed) {
        if (queryTrimmed.isEmpty()) places
        else {
            val queryLower = queryTrimmed.lowercase()
            places.filter { place ->
                place.name.lowercase().contains(queryLower) ||
                    place.latestCity?.lowercase()?.contains(queryLower) == true
            }
        }
    }
    // Checked against all places rather than the filtered ones, ignoring case, so typing "cafe"
    // while "Cafe" exists hides the custom row and leaves the existing name as the only way to
    // pick it.
    val exactMatchExists = remember(places, queryTrimmed) {
        queryTrimmed.isNotEmpty() &&
            places.any { it.name.equals(queryTrimmed, ignoreCase = true) }
    }

    // onDismissRequest covers swipe-down and scrim taps, while the Cancel button below calls the
    // same callback directly.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = colors.paper,
        contentColor = colors.ink,
        // Insets are applied to the content column instead
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        // Receives true when the theme is light and false when it is dark.
        ConfigureModalBottomSheetWindow(!ZhengdianTheme.isDark)
        // Navigation bar and IME insets are unioned, taking the larger value per side, so the list
        // and field rise above the keyboard instead of being covered.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
                .padding(horizontal = 16.dp)
        ) {
            // The Box overlays Cancel at the start and the title at the center. The title is
            // limited to one ellipsized line so a long translation cannot push into the button.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterStart)
                ) {
                    Text(
                        text = stringResource(R.string.action_cancel),
                        style = typography.body13,
                        color = colors.inkDim
                    )
                }
                Text(
                    text = stringResource(R.string.title_choose_place),
                    style = typography.sectionTitle,
                    color = colors.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        text = stringResource(R.string.hint_search_place),
                        style = typography.body13,
                        color = colors.inkDim
                    )
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Outlined.Search,
                        contentDescription = null,
                        tint = colors.inkDim
                    )
                },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Shown only while the raw query is non-empty. Clearing it restores the
                        // full place list and removes the custom row.
                        IconButton(onClick = { query = "" }) {
                            Icon(
                                imageVector = Icons.Outlined.Close,
                                contentDescription = null,
                                tint = colors.inkDim
                            )
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.ink,
                    unfocusedTextColor = colors.ink,
                    focusedContainerColor = colors.card,
                    unfocusedContainerColor = colors.card,
                    focusedBorderColor = colors.accent,
                    unfocusedBorderColor = colors.line
                )
            )
            Spacer(Modifier.height(10.dp))
            // The height bounds keep the sheet from collapsing to nothing when few rows exist, and
            // make it scroll once content passes 420dp.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 180.dp, max = 420.dp),
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Offered only for a non-empty trimmed query with no case-insensitive exact name
                // match. The result passes only the trimmed name and a null city, so no
                // coordinates are supplied from history.
                if (queryTrimmed.isNotEmpty() && !exactMatchExists) {
                    item(key = "use_custom") {
                        ValueItemRow(
                            title = stringResource(R.string.editor_use_custom_store, queryTrimmed),
                            onClick = {
                                haptic()
                                onPick(
                                    StorePickResult(
                                        name = queryTrimmed,
                                        city = null,
                                    )
                                )
                                onDismiss()
                            },
                            titleColor = colors.ink.copy(alpha = 0.88f),
                            deleteIconTint = colors.inkDim.copy(alpha = 0.9f)
                        )
                    }
                }
                if (filteredPlaces.isNotEmpty()) {
                    item(key = "section_my_places") {
                        Text(
                            text = stringResource(R.string.stats_history_places_title),
                            modifier = Modifier.padding(vertical = 4.dp),
                            style = typography.label12,
                            color = colors.inkDim
                        )
                    }
                    // Names are safe as item keys because grouping yields exactly one place per
                    // trimmed name.
                    items(filteredPlaces.size, key = { filteredPlaces[it].name }) { idx ->
                        val place = filteredPlaces[idx]
                        // A historical pick carries the place's latest city and its coordinates,
                        // which are null when no entry in the group had valid ones.
                        ValueItemRow(
                            title = place.name,
                            onClick = {
                                haptic()
                                onPick(
                                    StorePickResult(
                                        name = place.name,
                                        city = place.latestCity,
                                        latitude = place.latitude,
                                        longitude = place.longitude,
                                    )
                                )
                                onDismiss()
                            },
                            deleteIconTint = colors.inkDim.copy(alpha = 0.9f)
                        )
                    }
                } else if (queryTrimmed.isEmpty()) {
                    // Reached only with no query and no places at all. When a query matches
                    // nothing, the list shows just the custom row and no empty message.
                    item(key = "empty_places") {
                        Text(
                            text = stringResource(R.string.stats_history_places_empty),
                            modifier = Modifier.padding(vertical = 8.dp),
                            style = typography.body13,
                            color = colors.inkDim
                        )
                    }
                }
            }
        }
    }
}

/**
 * Summary of one store name across all its entries. latitude and longitude are either both set
 * from the same entry or both null.
 */
private data class HistoricalPlace(
    val name: String,
    val count: Int,
    val latestDatetime: Long,
    val latestCity: String?,
    val latitude: Double?,
    val longitude: Double?
)
