/*
 * Draws the memories block of a lazy list from a harvest snapshot and turns a tap on a memory into
 * haptic feedback followed by opening a memory-story sheet, done by writing the shared activeSheet
 * state that other items also set.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.domain.HarvestSnapshot
import com.quaririo.zhengdian.ui.VisibleCityCards
import java.io.File
import java.time.ZoneId

internal class MemoriesItem(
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
        // zone is nullable in the constructor but forced here, so invoking this item while zone is
        // null throws NullPointerException.
        MemoriesSection(
            memorySlices = snapshot.memorySlices,
            cities = cities,
            mainCities = mainCities,
            resolvePhoto = resolvePhoto,
            zone = zone!!,
            onMemoryClick = {
                triggerHaptic()
                activeSheet.value = MeHarvestSheet.MemoryStory(it)
            },
        )
    }
}
