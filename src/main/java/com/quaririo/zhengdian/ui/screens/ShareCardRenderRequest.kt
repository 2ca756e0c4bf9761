/*
 * Bundles every input for one share-card render, including text, photos, sticker, QR settings,
 * font and seed; locale and zoneId default to the device settings read when the request is built.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import java.time.ZoneId
import java.util.Locale

/**
 * As a data class, copy() and equality cover every field, so copy(seed = ...) gives a request that
 * differs only in its seed.
 */
data class ShareCardRenderRequest(
    val style: ShareCardStyle,
    val theme: ShareCardTheme,
    /** 多图布局 */
    val layout: ShareCardLayout,
    val title: String,
    val place: String,
    val note: String?,
    val pickupCode: String?,
    val pickupSpec: String?,
    val isDrinkEntry: Boolean,
    val epochMillis: Long,
    /** 照片列表 */
    val photos: List<ShareCardPhotoItem>,
    val cupStickerBitmap: Bitmap?,
    val showSticker: Boolean,
    val showNote: Boolean,
    /**
     * 二维码内容模式，详见 [ShareQrMode]。
     */
    val qrMode: ShareQrMode,
    /**
     * 二维码内容（链接或地名文本），可为 null。
     */
    val locationQrUrl: String?,
    val fontStyle: FontStylePreference,
    /**
     * 渲染用随机种子。
     */
    val seed: Int,
    val locale: Locale = Locale.getDefault(),
    val zoneId: ZoneId = ZoneId.systemDefault(),
)
