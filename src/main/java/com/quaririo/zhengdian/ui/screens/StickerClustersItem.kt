/*
 * Draws the sticker-cluster block of a lazy list and handles two actions. A mode change is written
 * as the mode's name into clusterModeRaw, and a cluster tap opens a spread sheet for that cluster
 * through the activeSheet state. Both give haptic feedback first, except that picking the mode
 * already in use does nothing.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.domain.HarvestClusterMode
import com.quaririo.zhengdian.domain.StickerCluster
import com.quaririo.zhengdian.ui.VisibleCityCards
import java.io.File

/**
 * clusterMode is the mode already chosen when the item was built; onModeChange compares against
 * it, so a stale instance could treat a new mode as unchanged.
 */
internal class StickerClustersItem(
    private val clusterMode: HarvestClusterMode,
    private val displayedClusters: List<StickerCluster>,
    private val cities: CityDisplay,
    private val mainCities: VisibleCityCards,
    private val resolvePhoto: (String) -> File?,
    private val triggerHaptic: () -> Unit,
    private val clusterModeRaw: MutableState<String>,
    private val activeSheet: MutableState<MeHarvestSheet>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        StickerClustersSection(
            clusterMode = clusterMode,
            clusters = displayedClusters,
            cities = cities,
            mainCities = mainCities,
            resolvePhoto = resolvePhoto,
            onModeChange = { next ->
                if (next != clusterMode) {
                    triggerHaptic()
                    // The state holds a String, so it stores the enum constant's name rather than
                    // the enum itself.
                    clusterModeRaw.value = next.name
                }
            },
            onClusterSpread = { cluster ->
                triggerHaptic()
                activeSheet.value = MeHarvestSheet.ClusterSpread(cluster)
            },
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
