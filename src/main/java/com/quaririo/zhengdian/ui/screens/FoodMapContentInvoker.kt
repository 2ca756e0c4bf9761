/*
 * Holds every argument that buildFoodMapContent needs, so the map content can be passed around as
 * a value that takes a Composer and an Int and is built only when invoked.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Composer
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import org.maplibre.android.geometry.LatLng

internal class FoodMapContentInvoker(
    val items: List<FoodMapMarkerFeatureUi>,
    val display: CityDisplay,
    val presentation: CityPresentation,
    val cache: CityLabelCache,
    val enabled: Boolean,
    val onSelect: (String) -> Unit,
    val onLongPress: (LatLng) -> Unit,
    val flags: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p1: Composer, p2: Int) {
        // The stored fields are passed first, and the Composer and the Int are passed last without
        // change.
        buildFoodMapContent(items, display, presentation, cache, enabled, onSelect, onLongPress, flags, p1, p2)
    }
}
