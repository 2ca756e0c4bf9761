/*
 * Two LRU bitmap caches keyed by string, one for normal and one for selected textures; a recycled
 * bitmap found on lookup comes back as null.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.util.LruCache

internal class PinTextureMemoryCache(maxEntries: Int) {
    /**
     * Counts entries rather than bytes, with a floor of 32; the selected cache is fixed at 24.
     */
    private val normalCache = LruCache<String, Bitmap>(maxEntries.coerceAtLeast(32))
    private val selectedCache = LruCache<String, Bitmap>(24)

    fun getNormal(cacheKey: String): Bitmap? = normalCache.get(cacheKey)?.takeUnless { it.isRecycled }
    fun putNormal(cacheKey: String, bitmap: Bitmap) {
        normalCache.put(cacheKey, bitmap)
    }

    fun getSelected(cacheKey: String): Bitmap? = selectedCache.get(cacheKey)?.takeUnless { it.isRecycled }
    fun putSelected(cacheKey: String, bitmap: Bitmap) {
        selectedCache.put(cacheKey, bitmap)
    }
}
