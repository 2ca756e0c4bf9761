/*
 * Draws the ticket hero card of a lazy list from the snapshot's ticket summary and wires its four
 * taps. Three of them open the all-stores, all-cities or all-stickers sheet by writing
 * activeSheet, while the add-entry tap calls onStartAddEntry instead. Each tap runs the haptic
 * callback first.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.domain.HarvestSnapshot
import java.time.ZoneId

internal class TicketHeroItem(
    private val snapshot: HarvestSnapshot,
    private val zone: ZoneId?,
    private val triggerHaptic: () -> Unit,
    private val onStartAddEntry: () -> Unit,
    private val activeSheet: MutableState<MeHarvestSheet>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // zone is forced with !!, so this card must not be invoked before a zone is available, or
        // it throws NullPointerException.
        TicketHeroCard(
            summary = snapshot.ticketSummary,
            zone = zone!!,
            onAllStoresClick = {
                triggerHaptic()
                activeSheet.value = MeHarvestSheet.AllStores
            },
            onAllCitiesClick = {
                triggerHaptic()
                activeSheet.value = MeHarvestSheet.AllCities
            },
            onAllStickersClick = {
                triggerHaptic()
                activeSheet.value = MeHarvestSheet.AllStickers
            },
            onAddEntryClick = {
                triggerHaptic()
                onStartAddEntry()
            },
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
