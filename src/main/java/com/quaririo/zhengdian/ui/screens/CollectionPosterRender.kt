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
private fun renderCollectionPoster(
    context: Context,
    scene: CollectionPosterScene,
    template: CollectionPosterTemplate,
    effectiveQrMode: ShareQrMode,
    qrPosterImage: PosterImage,
    decodedDishByEntry: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    decodedDishByPhoto: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    decodedCupStickers: ConcurrentHashMap<String, PosterImage>,
    weekStart: WeekStartPreference,
    strings: CollectionPosterStrings,
    locale: Locale,
    zone: ZoneId?,
    monthlyPayload: CollectionPosterMonthlyPayload?,
    cupPayload: CollectionPosterCupPayload?,
    storePayload: CollectionPosterStorePayload?,
    fontStyle: FontStylePreference,
    posterTheme: androidx.compose.runtime.MutableState<ShareCardTheme>,
    showCupStickers: androidx.compose.runtime.MutableState<Boolean>,
    cupVisualStyle: androidx.compose.runtime.MutableState<CupStickerVisualStyle>,
): CollectionPosterRenderedOutput = CollectionPosterTemplatesRenderer.render(
    context = context,
    request = CollectionPosterRenderRequest(
        scene = scene,
        template = template,
        theme = posterTheme.value,
        order = CollectionPosterOrder.TILTED,
        showCupStickers = showCupStickers.value,
        cupVisualStyle = cupVisualStyle.value,
        monthlyVisualMode = CollectionPosterMonthlyVisualMode.MIXED,
        qrMode = effectiveQrMode,
        qrPosterImage = qrPosterImage,
        decodedDishByEntry = decodedDishByEntry.toMap(),
        decodedDishByPhoto = decodedDishByPhoto.toMap(),
        decodedCupStickers = decodedCupStickers.toMap(),
        weekStart = weekStart,
        strings = strings,
        locale = locale,
        zone = zone!!,
        monthlyPayload = monthlyPayload,
        cupPayload = cupPayload,
        storePayload = storePayload,
    ),
    fontStyle = fontStyle,
)
