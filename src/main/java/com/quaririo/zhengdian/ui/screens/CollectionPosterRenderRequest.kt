/*
 * Collects everything one poster render needs into a single value: scene, template, theme,
 * ordering, dish photos, cup stickers, QR image, week start, strings, locale and zone. Drawing
 * code then asks it for per-entry visuals, seeds and tilt angles. Seeds and angles are computed by
 * CollectionPosterLogic, which receives angleSeedOffset and the aligned flag from here.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.CollectionPosterLogic
import com.quaririo.zhengdian.domain.CollectionPosterMonthlyVisualMode
import com.quaririo.zhengdian.domain.CollectionPosterOrder
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import java.time.ZoneId
import java.util.Locale

/**
 * 海报渲染器的只读输入。
 */
data class CollectionPosterRenderRequest(
    val scene: CollectionPosterScene,
    val template: CollectionPosterTemplate,
    val theme: ShareCardTheme,
    val order: CollectionPosterOrder = CollectionPosterOrder.TILTED,
    val showCupStickers: Boolean,
    val cupVisualStyle: CupStickerVisualStyle,
    val monthlyVisualMode: CollectionPosterMonthlyVisualMode = CollectionPosterMonthlyVisualMode.MIXED,
    val qrMode: ShareQrMode,
    val qrImage: PosterImage?,
    val dishPhotos: Map<String, CollectionPosterDecodedPhoto>,
    val dishPhotosByPhotoId: Map<String, CollectionPosterDecodedPhoto>,
    val cupStickers: Map<String, PosterImage>,
    val weekStart: WeekStartPreference,
    val strings: CollectionPosterStrings,
    val locale: Locale = Locale.getDefault(),
    val zoneId: ZoneId = ZoneId.systemDefault(),
    val angleSeedOffset: Int = 0,
    val monthly: CollectionPosterMonthlyPayload? = null,
    val cupWall: CollectionPosterCupPayload? = null,
    val storeStamp: CollectionPosterStorePayload? = null,
) {
    val isNight: Boolean get() = theme == ShareCardTheme.NIGHT
    val isAligned: Boolean get() = order == CollectionPosterOrder.ALIGNED

    fun resolvedDishVisual(entry: com.quaririo.zhengdian.data.db.EntryWithPhotos, photoId: String? = null): CollectionPosterDecodedPhoto? {
        // A given photoId is used only if dishPhotosByPhotoId has it. An unknown id falls back to
        // the entry-id map, and null comes back when neither map matches.
        if (photoId != null) dishPhotosByPhotoId[photoId]?.let { return it }
        return dishPhotos[entry.entry.id]
    }

    /**
     * Passes the entry id, the index and angleSeedOffset, so changing the offset changes the seed
     * input for every entry.
     */
    fun stableSeed(entry: com.quaririo.zhengdian.data.db.EntryWithPhotos, index: Int = 0): Int =
        CollectionPosterLogic.stableSeed(entry.entry.id, index, angleSeedOffset)

    /**
     * isAligned comes from order, so the ordering choice reaches the angle calculation along with
     * the seed.
     */
    fun tiltAngle(seed: Int, maxDegrees: Float = 2.2f): Float =
        CollectionPosterLogic.tiltAngle(seed, isAligned, maxDegrees)
}
