/*
 * Draws the regular-stores block of a lazy list from a harvest snapshot, with the store total
 * taken from the snapshot's full store list. A tap either opens the all-stores sheet or the
 * history sheet for one store, each after haptic feedback, by writing the activeSheet state shared
 * with the other items.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.domain.HarvestSnapshot
import com.quaririo.zhengdian.ui.VisibleCityCards
import java.io.File
import java.time.ZoneId

internal class RegularStoresItem(
    private val snapshot: HarvestSnapshot,
    private val cities: CityDisplay,
    private val mainCities: VisibleCityCards,
    private val resolvePhoto: (String) -> File?,
    private val zone: ZoneId?,
    private val triggerHaptic: () -> Unit,
    private val activeSheet: MutableState<MeHarvestSheet>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // totalStores counts every store in allStores, not only homeRegularStores, so with 3 home
        // stores out of 12 the section gets 3 items and a total of 12. zone!! throws if zone is
        // still null.
        RegularStoresSection(
            homeRegularStores = snapshot.homeRegularStores,
            totalStores = snapshot.allStores.size,
            cities = cities,
            mainCities = mainCities,
            resolvePhoto = resolvePhoto,
            zone = zone!!,
            onAllStoresClick = {
                triggerHaptic()
                activeSheet.value = MeHarvestSheet.AllStores
            },
            onStoreClick = {
                triggerHaptic()
                activeSheet.value = MeHarvestSheet.StoreHistory(it)
            },
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
