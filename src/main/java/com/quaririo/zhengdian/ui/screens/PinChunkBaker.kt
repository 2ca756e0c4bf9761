/*
 * Produces one pin texture per pin in the chunk and returns them keyed by pin icon id. A bitmap
 * found in the memory cache is reused; otherwise one is created and stored there. Pins without a
 * photo path are skipped and get no entry.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap

import com.quaririo.zhengdian.data.map.ShikeMapContract

import java.util.HashMap

/**
 * 把一段 [LocatedPin] 烤成 Bitmap（尺寸由 [ShikeMapContract.pin] 决定），写入 [pinTextureCache]，**不写盘**。
 * 缓存 key 不含选中状态，始终以未选中样式烤制。
 */
internal class PinChunkBaker(
    private val chunk: List<LocatedPin>,
    private val themeTag: String,
    private val pinTextureCache: PinTextureMemoryCache,
    private val contract: ShikeMapContract,
    private val borderArgb: Int,
    private val accentArgb: Int,
    private val placeholderBgArgb: Int,
    private val shadowArgb: Int,
) {
    suspend fun bake(): Map<String, Bitmap> {
        val out = HashMap<String, Bitmap>(chunk.size)
        for (pin in chunk) {
            val path = pin.photoPath ?: continue
            // Key joins theme, entry, path and modification time, e.g. "t|42|p.jpg|1000"; changing
            // the theme or editing the photo gives a new key and so a fresh bitmap.
            val key = buildString {
                append(themeTag).append('|')
                append(pin.entryId).append('|')
                append(path).append('|')
                append(pin.photoLastModified)
            }
            val bitmap =
                pinTextureCache.getNormal(key)
                    ?: createFoodStickerPinBitmap(
                        photoPath = path,
                        pinContract = contract.pin,
                        isSelected = false,
                        borderColor = borderArgb,
                        accentColor = accentArgb,
                        placeholderBgColor = placeholderBgArgb,
                        shadowColor = shadowArgb,
                    ).also { pinTextureCache.putNormal(key, it) }
            // If two pins in one chunk share an icon id, the later pin's bitmap wins.
            out[pin.pinIconId] = bitmap
        }
        return out
    }
}
