/*
 * Passes the map contract, the theme flag and the placeholder and shadow colours straight to
 * buildBaseStyleBitmaps, and returns its result unchanged.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.map.ShikeMapContract

private suspend fun loadBaseImages(
    contract: ShikeMapContract,
    isDark: Boolean,
    placeholderBgArgb: Int,
    pinShadowArgb: Int,
): BaseStyleBitmaps =
    buildBaseStyleBitmaps(
        contract = contract,
        isDark = isDark,
        placeholderBgArgb = placeholderBgArgb,
        pinShadowArgb = pinShadowArgb,
    )
