/*
 * Renders a city-pill bitmap for each spec, keyed by image id, with all pills drawn using one
 * shared set of colours and one display density.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import androidx.compose.ui.unit.Density

internal suspend fun bakeCityPills(
    toBake: List<CityPillRenderSpec>,
    density: Density,
    pillBgArgb: Int,
    pillBorderArgb: Int,
    pillDotArgb: Int,
    pillTextArgb: Int,
    pinShadowArgb: Int,
): HashMap<String, Bitmap> = HashMap<String, Bitmap>(toBake.size).apply {
    for (spec in toBake) {
        // If two specs share an image id, the later bitmap replaces the earlier one, so the map
        // can end up with fewer entries than toBake.
        put(
            spec.imageId,
            createCityPillBitmap(
                label = spec.label,
                density = density.density,
                bgColor = pillBgArgb,
                borderColor = pillBorderArgb,
                dotColor = pillDotArgb,
                textColor = pillTextArgb,
                shadowColor = pinShadowArgb,
            ),
        )
    }
}
