/*
 * Returns the selected-state sticker pin bitmap for a photo. It reuses the in-memory texture cache
 * when the cache already holds one for the key, and otherwise draws a new bitmap and stores it
 * under that key.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import com.quaririo.zhengdian.data.map.ShikeMapContract

internal suspend fun loadPinBitmap(
    pinTextureCache: PinTextureMemoryCache,
    cacheKey: String,
    path: String,
    contract: ShikeMapContract,
    borderArgb: Int,
    accentArgb: Int,
    placeholderBgArgb: Int,
    shadowArgb: Int,
): Bitmap = run {
    // This is fixed to true, so only the selected slot of the cache is ever read or written.
    val selected = true
    pinTextureCache.getSelected(cacheKey) ?: createFoodStickerPinBitmap(
        photoPath = path,
        pinContract = contract.pin,
        isSelected = selected,
        borderColor = borderArgb,
        accentColor = accentArgb,
        placeholderBgColor = placeholderBgArgb,
        shadowColor = shadowArgb,
    ).also { bmp ->
        pinTextureCache.putSelected(cacheKey, bmp)
    }
}
