package com.quaririo.zhengdian.ui.screens

import android.content.Context
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.CollectionPosterMonthlyVisualMode
import com.quaririo.zhengdian.domain.CollectionPosterOrder
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** 将当前状态组装成 [CollectionPosterTemplatesRenderer.render] 的入参并返回渲染产物。 */
internal fun renderOutput(
    context: Context,
    scene: CollectionPosterScene,
    template: CollectionPosterTemplate,
    qrMode: ShareQrMode,
    qrImage: PosterImage?,
    decodedDishCache: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    decodedDishByPhotoCache: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    decodedCupSticker: ConcurrentHashMap<String, PosterImage>,
    weekStart: WeekStartPreference,
    strings: CollectionPosterStrings,
    locale: Locale,
    zoneId: ZoneId,
    monthlyPayload: CollectionPosterMonthlyPayload?,
    cupPayload: CollectionPosterCupPayload?,
    storePayload: CollectionPosterStorePayload?,
    fontStyle: FontStylePreference,
    theme: ShareCardTheme,
    showCupStickers: Boolean,
    cupStyle: CupStickerVisualStyle,
): CollectionPosterRenderedOutput = CollectionPosterTemplatesRenderer.render(
    context = context,
    request = CollectionPosterRenderRequest(
        scene = scene,
        template = template,
        theme = theme,
        order = CollectionPosterOrder.TILTED,
        showCupStickers = showCupStickers,
        cupVisualStyle = cupStyle,
        monthlyVisualMode = CollectionPosterMonthlyVisualMode.MIXED,
        qrMode = qrMode,
        qrImage = qrImage,
        dishPhotos = decodedDishCache.toMap(),
        dishPhotosByPhotoId = decodedDishByPhotoCache.toMap(),
        cupStickers = decodedCupSticker.toMap(),
        weekStart = weekStart,
        strings = strings,
        locale = locale,
        zoneId = zoneId,
        monthly = monthlyPayload,
        cupWall = cupPayload,
        storeStamp = storePayload,
    ),
    fontStyle = fontStyle,
)
