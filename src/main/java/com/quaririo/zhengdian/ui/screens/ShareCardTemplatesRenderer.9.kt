package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object ShareCardTemplatesRenderer {

    /**
     * Locale.US keeps these digits ASCII whatever the device locale is. Locale-aware text comes
     * only from localizedDateTime.
     */
    private val shortFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm", Locale.US)
    private val dateOnlyFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
    private val timeOnlyFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    /**
     * A doubled single quote is a literal apostrophe in DateTimeFormatter patterns, so this prints
     * an apostrophe, a two-digit year, then month and day separated by spaces.
     */
    private val filmStampFormatter = DateTimeFormatter.ofPattern("''yy MM dd", Locale.US)

    data class FontBundle(
        val shike: Typeface,
        val sansRegular: Typeface,
        val sansMedium: Typeface,
        val sansSemibold: Typeface,
        val sansBold: Typeface,
        val monoMedium: Typeface,
        val monoSemibold: Typeface,
        val monoBold: Typeface,
        val monoHeavy: Typeface,
    )

    private data class MiniQrMetrics(
        val width: Float,
        val height: Float,
        val boxSize: Float,
        val captionFontSize: Float,
        val captionColor: Int,
    )

    private class RenderContext(
        val context: Context,
        val req: ShareCardRenderRequest,
        val fonts: FontBundle,
        val qrBitmap: Bitmap?,
        val qrCaption: String,
    ) {
        // Lazy, so the zone conversion runs once and only if a template reads one of the
        // fixed-pattern strings.
        private val zonedDateTime: ZonedDateTime by lazy {
            Instant.ofEpochMilli(req.epochMillis).atZone(req.zoneId)
        }

        val localizedDateTime: String by lazy {
            DetailPhotoLayoutMath.formatDetailDateTime(req.epochMillis, req.locale, req.zoneId)
        }

        val dateShortPosix: String by lazy {
            zonedDateTime.format(shortFormatter)
        }

        val dateOnlyPosix: String by lazy {
            zonedDateTime.format(dateOnlyFormatter)
        }

        val timeOnlyPosix: String by lazy {
            zonedDateTime.format(timeOnlyFormatter)
        }

        val filmStampPosix: String by lazy {
            zonedDateTime.format(filmStampFormatter)
        }

        val isNight: Boolean
            get() = req.theme == ShareCardTheme.NIGHT

        // Needs both the toggle and a bitmap. Either one alone hides the sticker.
        val shouldShowCupSticker: Boolean
            get() = req.showSticker && req.cupStickerBitmap != null

        val normalizedPickupCode: String?
            get() = req.pickupCode?.trim()?.takeIf { it.isNotEmpty() }

        // Adds one leading '#' unless the trimmed code already has one. Blank codes give null, so
        // no badge.
        val pickupCodeBadgeText: String?
            get() = normalizedPickupCode?.let { code ->
                if (code.startsWith("#")) code else "#$code"
            }

        val noteText: String?
            get() = if (!req.showNote) null else req.note?.trim()?.takeIf { it.isNotEmpty() }

        val pickupSpecText: String?
            get() = req.pickupSpec?.trim()?.takeIf { it.isNotEmpty() }

        // A single photo never uses a collage, whatever layout is chosen.
        val isMultiCollageActive: Boolean
            get() = req.photos.size > 1 && req.layout != ShareCardLayout.SINGLE

        val primarySinglePhoto: ShareCardPhotoItem?
            get() = req.photos.firstOrNull()
    }

    private data class StageConfig(
        val stageWidth: Float,
        val singlePhotoHeight: Float,
        val fillSinglePhoto: Boolean,
        val wrapSinglePhotoInPolaroid: Boolean,
        val stickerOutlineColor: Int,
        val polaroidStageBackground: Boolean,
    )

}
