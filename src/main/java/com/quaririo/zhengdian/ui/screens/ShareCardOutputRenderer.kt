/*
 * Gathers the fixed share-card inputs and the live Compose choices into a ShareCardRenderRequest
 * and hands it to ShareCardTemplatesRenderer. Theme, layout, decoded sticker and the sticker and
 * note switches are held as MutableState and read only when render is called, so each call uses
 * the choices current at that moment. The other inputs are fixed at construction.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.FontStylePreference

import java.util.Locale

internal class ShareCardOutputRenderer(
    private val context: Context,
    private val style: ShareCardStyle,
    private val mealTitle: String,
    private val placeLine: String,
    private val entry: EntryWithPhotos,
    private val isDrinkEntry: Boolean,
    private val resolvedPhotos: List<ShareCardPhotoItem>,
    private val effectiveQrMode: ShareQrMode,
    private val locationQrUrl: String?,
    private val fontStyle: FontStylePreference,
    private val locale: Locale,
    private val cardTheme: MutableState<ShareCardTheme>,
    private val layout: MutableState<ShareCardLayout>,
    private val decodedCupSticker: MutableState<Bitmap?>,
    private val showSticker: MutableState<Boolean>,
    private val showNote: MutableState<Boolean>,
) {
    /**
     * Note, pickup code, spec and date come from the entry row. The datetime is also passed
     * divided by 60,000 and truncated to Int, so 125,000 gives 2.
     */
    fun render(): ShareCardRenderedOutput {
        return ShareCardTemplatesRenderer.render(
            context,
            ShareCardRenderRequest(
                style,
                cardTheme.value,
                layout.value,
                mealTitle,
                placeLine,
                entry.entry.note,
                entry.entry.pickupCode,
                entry.entry.pickupSpec,
                isDrinkEntry,
                entry.entry.datetime,
                resolvedPhotos,
                decodedCupSticker.value,
                showSticker.value,
                showNote.value,
                effectiveQrMode,
                locationQrUrl,
                fontStyle,
                (entry.entry.datetime / 60_000L).toInt(),
                locale,
            ),
        )
    }
}
