package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import androidx.compose.ui.unit.Density

/**
 * Makes one bitmap per spec, keyed by imageId. If two specs share an id, only the last bitmap is
 * kept.
 */
private suspend fun bakeCityPills(
    toBake: List<CityPillRenderSpec>,
    density: Density,
    pillBgArgb: Int,
    pillBorderArgb: Int,
    pillDotArgb: Int,
    pillTextArgb: Int,
    pinShadowArgb: Int,
): HashMap<String, Bitmap> = HashMap<String, Bitmap>(toBake.size).apply {
    for (spec in toBake) {
        put(
            spec.imageId,
            createCityPillBitmap(
                label = spec.label,
                pixelDensity = density.density,
                pillBgArgb = pillBgArgb,
                pillBorderArgb = pillBorderArgb,
                pillDotArgb = pillDotArgb,
                pillTextArgb = pillTextArgb,
                pinShadowArgb = pinShadowArgb,
            ),
        )
    }
}
