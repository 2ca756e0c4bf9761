/*
 * Renders one row of a store ranking in a lazy list: name and optional city, a bar sized by visits
 * against a shared maximum, a visit-count label and an arrow. The list builds one instance with
 * all data and callbacks and calls it per index. Tapping a row plays haptic feedback, then passes
 * the store to the selection callback.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.domain.StoreSummary
import com.quaririo.zhengdian.ui.VisibleCityCards
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.Tapes
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/**
 * maxVisits is the denominator for every row's bar; items supplies row data while stores decides
 * where dividers stop.
 */
internal class AllStoresSheetBodyItem(
    private val items: List<StoreSummary>,
    private val visibleCities: VisibleCityCards,
    private val triggerHaptic: () -> Unit,
    private val onSelectStore: (StoreSummary) -> Unit,
    private val stores: List<StoreSummary>,
    private val colors: ZhengdianColors,
    private val cities: CityDisplay?,
    private val typography: ShikeTypography,
    private val maxVisits: Int
) {
    /**
     * Reads items[index], so index must lie within items or the call throws; scope is not read
     * here.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                val s = items[index]
                // The row is first handed to visibleCities.track with a city group. Entries are
                // scanned in order and the first whose id maps to a group in the cities snapshot
                // wins, giving null when cities or its snapshot is null or nothing matches.
                Row(
                    modifier = Modifier
                        .then(
                            visibleCities.track(
                                Modifier,
                                s.entries.firstNotNullOfOrNull { cities?.snapshot?.groupByEntry?.get(it.entry.id) },
                            ),
                        )
                        .fillMaxWidth()
                        .clickable(
                            onClick = {
                                triggerHaptic()
                                onSelectStore(s)
                            },
                            role = Role.Button,
                        )
                        .padding(vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Weight 1 gives the text column whatever the fixed-width bar, label and icon
                    // leave, so long names ellipsize on one line.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = s.storeName,
                            style = typography.mealTitle.copy(fontSize = 14.5.sp),
                            color = colors.ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The city line appears only when the store has a city.
                        s.city?.let { c ->
                            Text(
                                text = c,
                                style = typography.caption.copy(fontSize = 11.sp),
                                color = colors.inkDim,
                                maxLines = 1,
                            )
                        }
                    }
                    // Fixed 72dp track in the cell color; the inner bar fills a share of it.
                    Box(
                        modifier = Modifier
                            .width(72.dp)
                            .height(6.dp)
                            .clip(CircleShape)
                            .background(colors.cell),
                    ) {
                        // Fill is visitCount / maxVisits clamped to 0.14..1, so a store with few
                        // visits still shows a sliver and none overflows. For example, 3 of 12
                        // gives 0.25 (about 18dp), while 1 of 20 gives 0.05, raised to 0.14 (about
                        // 10dp).
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(
                                    (s.visitCount.toFloat() / maxVisits.toFloat()).coerceIn(
                                        0.14f,
                                        1f,
                                    ),
                                )
                                .clip(CircleShape)
                                .background(Tapes.at(3)),
                        )
                    }
                    // Tabular figures keep digits equal width so counts line up down the list.
                    Text(
                        text = stringResource(R.string.harvest_store_visit_nth_fmt, s.visitCount),
                        style = typography.caption.copy(
                            fontFeatureSettings = "tnum",
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = colors.inkDim,
                        maxLines = Int.MAX_VALUE,
                    )
                    // Decorative cue, so it has no content description.
                    Icon(
                        Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                        contentDescription = null,
                        tint = colors.inkFaint,
                        modifier = Modifier.size(16.dp),
                    )
                }
                // Dividers go under rows whose index is below stores' last index: with 5 stores,
                // rows 0–3 get one and row 4 does not.
                if (index < stores.lastIndex) {
                    HorizontalDivider(color = colors.line)
                }
    }
}
