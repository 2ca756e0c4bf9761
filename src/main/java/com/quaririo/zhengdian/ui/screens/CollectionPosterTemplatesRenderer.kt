/*
 * Lays out and paints shareable collection posters: monthly meal summaries, cup-sticker walls and
 * single-store stamp cards. The output is a bitmap on a fixed 340pt-wide design canvas. Every
 * template works out its height in the same pass that draws it: it moves a y cursor down from the
 * top padding and returns the final y. `render` therefore runs the chosen template twice. The
 * first run passes `cardHeightPt = 0` to measure the height; the second paints the full-bleed
 * paper and redraws at the measured height on a bitmap scaled by `EXPORT_SCALE`. The templates
 * share day/night colour pairs, the footer helpers and the dish-image helpers. The file also
 * provides alpha-bounds trimming, QR image building and the per-dish aggregation that feeds the
 * store templates.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.ShareLocationQr
import com.quaririo.zhengdian.domain.CollectionPosterLogic
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.domain.HarvestEngine
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.ui.theme.CupPaperTone
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object CollectionPosterTemplatesRenderer {

    /**
     * Crops a bitmap to the bounding box of the pixels whose alpha is above `alphaThreshold`, then
     * grows the box by `paddingPx` on each side, clamped to the bitmap. For example, a 100×80
     * image whose visible pixels span x 10..89 and y 5..74 gets padding 2, giving the box 8..91 by
     * 3..76 and a crop of 84×74. The input bitmap comes back unchanged in several cases: it
     * reports no alpha, a side is 4px or less, nothing passes the threshold, the padded box covers
     * everything, or `createBitmap` throws.
     */
    fun trimTransparentBitmapBounds(
        bitmap: Bitmap,
        alphaThreshold: Int = 16,
        paddingPx: Int = 2,
    ): Bitmap {
        // A bitmap that reports no alpha channel cannot have a transparent margin, so the full
        // scan is skipped. Bitmaps of 4px or less on either side are also returned as they are.
        if (!bitmap.hasAlpha() || bitmap.width <= 4 || bitmap.height <= 4) return bitmap
        val width = bitmap.width
        val height = bitmap.height
        // Copies the whole image into one `IntArray` of width×height packed ARGB ints. A 1000×1000
        // image takes four million bytes here.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The minimums start at the far edge and the maximums at -1. The first visible pixel
        // therefore sets all four bounds, and if no pixel is visible the maximums stay below the
        // minimums.
        var minX = width
        var minY = height
        var maxX = -1
        var maxY = -1
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                // Alpha is the top byte of the packed ARGB int. `ushr` and `and` share precedence
                // and group from the left, so this shifts first and then masks to 0..255.
                val alpha = pixels[row + x] ushr 24 and 0xFF
                // The test is strictly greater-than. With the default of 16, pixels with alpha 16
                // or less count as empty, so faint halos and shadows are cut away.
                if (alpha > alphaThreshold) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }
        // Only true when no pixel passed the threshold, because `maxX` stays -1 while `minX` stays
        // at `width`.
        if (maxX < minX || maxY < minY) return bitmap
        // The padding is clamped to the bitmap edges, so content touching an edge keeps a zero
        // margin on that side.
        val safeLeft = (minX - paddingPx).coerceAtLeast(0)
        val safeTop = (minY - paddingPx).coerceAtLeast(0)
        val safeRight = (maxX + paddingPx).coerceAtMost(width - 1)
        val safeBottom = (maxY + paddingPx).coerceAtMost(height - 1)
        // The bounds are inclusive pixel indices, hence the `+ 1`. A box from 8 to 91 is 84 pixels
        // wide.
        val cropWidth = safeRight - safeLeft + 1
        val cropHeight = safeBottom - safeTop + 1
        // The original is returned only when both dimensions would stay full. If just one side
        // shrinks, a new cropped bitmap is still made.
        if (cropWidth >= width && cropHeight >= height) return bitmap
        // Any exception from `createBitmap` falls back to the uncropped input, so callers get a
        // usable bitmap in every case.
        return runCatching {
            Bitmap.createBitmap(bitmap, safeLeft, safeTop, cropWidth, cropHeight)
        }.getOrElse { bitmap }
    }

    /**
     * All layout numbers below are in points on this 340pt-wide canvas. The exported bitmap
     * multiplies them by `EXPORT_SCALE`, so it is 1020px wide.
     */
    const val DESIGN_WIDTH_PT = 340f
    const val EXPORT_SCALE = 3f
    /**
     * The cup and store templates use `H_PAD + CONTENT_W + H_PAD`, which is 26 + 288 + 26 = 340,
     * filling the design width exactly.
     */
    private const val H_PAD = 26f
    private const val CONTENT_W = 288f
    private const val BOTTOM_PAD = 22f
    private const val TOP_PAD = 26f
    /**
     * The monthly templates use their own margins: 22 + 296 + 22 = 340. Changing one of these
     * constants without the other pushes content off one side.
     */
    private const val MONTHLY_H_PAD = 22f
    private const val MONTHLY_CONTENT_W = 296f
    private const val MONTHLY_TOP_PAD = 24f
    private const val MONTHLY_BOTTOM_PAD = 20f

    /**
     * One run of text with its own font and colour. The monthly specimen stats line is built from
     * a list of these, drawn side by side.
     */
    private data class StyledSpan(
        val text: String,
        val font: PosterFontKind,
        val colorArgb: Int,
    )

    /**
     * Badge and legend labels for the magazine bento layout. There are ten labels, matching the
     * ten entries that layout orders. Callers index with `% circledNumerals.size`, so an eleventh
     * index would wrap to the first label.
     */
    private val circledNumerals = arrayOf("①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨", "⑩")

    // date/year formatters 都是线程安全的，缓存为静态单例避免每次渲染重建
    private val shortDateFormatter = DateTimeFormatter.ofPattern("MM.dd", Locale.US)
    /**
     * Used for the date ranges on the cup matrix and the punch card. `Locale.US` keeps the digits
     * ASCII whatever the device language is.
     */
    private val monthYearTagFormatter = DateTimeFormatter.ofPattern("yyyy.MM", Locale.US)

    /**
     * Renders a poster in two passes. A throwaway 4×4 canvas serves only to measure the template's
     * total height in points. The bitmap is then sized from that height, the canvas is scaled so
     * drawing code keeps working in points, and the template is painted. The measured height is
     * passed along so `renderToSurface` does not measure again.
     */
    fun render(
        context: Context,
        request: CollectionPosterRenderRequest,
        fontStyle: FontStylePreference,
    ): CollectionPosterRenderedOutput {
        val fontBundle = ShareCardTemplatesRenderer.buildFontBundle(context, fontStyle)
        /**
         * `AndroidPosterDrawSurface` needs a real `Canvas` to measure text, so a tiny bitmap backs
         * the measuring pass. It is never exported.
         */
        val measureCanvasHost = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val measureCanvas = Canvas(measureCanvasHost)
        val measureSurface = AndroidPosterDrawSurface(measureCanvas, fontBundle)
        val totalHeightPt = measureTotalHeightPt(measureSurface, request)
        /**
         * The scratch bitmap is recycled straight after measuring, so `measureSurface` must not be
         * used past this point.
         */
        measureCanvasHost.recycle()

        val scale = EXPORT_SCALE
        val exportWidth = (DESIGN_WIDTH_PT * scale).roundToInt().coerceAtLeast(1)
        /**
         * `ceil` keeps a fractional height from cutting off the last row of pixels: 612.4pt × 3 =
         * 1837.2 becomes 1838px. The `coerceAtLeast(1)` keeps `createBitmap` from receiving a zero
         * size.
         */
        val exportHeight = ceil(totalHeightPt * scale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(exportWidth, exportHeight, Bitmap.Config.ARGB_8888)
        /**
         * The background pass paints the whole canvas, so the bitmap is marked opaque.
         */
        bitmap.setHasAlpha(false)
        val canvas = Canvas(bitmap)
        /**
         * The canvas is scaled once here, and every template after this call positions things in
         * design points.
         */
        canvas.scale(scale, scale)
        val drawSurface = AndroidPosterDrawSurface(canvas, fontBundle)
        renderToSurface(drawSurface, request, knownTotalHeightPt = totalHeightPt)

        /**
         * The output carries both the pixel bitmap and its point size, so callers can map between
         * the two using `EXPORT_SCALE`.
         */
        return CollectionPosterRenderedOutput(
            bitmap = bitmap,
            widthPt = DESIGN_WIDTH_PT,
            heightPt = totalHeightPt,
            template = request.template,
        )
    }

    /**
     * Builds the footer QR image. `NONE` returns null straight away. `APP` encodes the app
     * payload. `LOCATION` encodes the location URL when it is non-blank and otherwise falls back
     * to the same app payload. The night theme gets an opaque light background behind dark ink;
     * the day theme gets an ARGB of zero, which is fully transparent. The method returns null if
     * `ShareLocationQr` cannot produce a bitmap.
     */
    fun renderQrPosterImage(
        qrMode: ShareQrMode,
        locationQrUrl: String?,
        theme: ShareCardTheme,
    ): PosterImage? {
        val url = when (qrMode) {
            ShareQrMode.LOCATION -> locationQrUrl?.takeIf { it.isNotBlank() } ?: "https://app.example"
            ShareQrMode.APP -> "https://app.example"
            ShareQrMode.NONE -> return null
        }
        val isNight = theme == ShareCardTheme.NIGHT
        // The QR is rendered at 78px. `drawCleanQrIcon` then places it in the 26pt or 30pt footer
        // slot.
        val qrPxSize = 78f.roundToInt()
        val qrForeground = if (isNight) 0xFF241B14.toInt() else 0xFF2B2118.toInt()
        // The day background has zero alpha, so the paper grain shows through between the modules.
        val qrBackground = if (isNight) 0xFFF5EFE6.toInt() else 0x00000000
        // `quietZoneModules = 0` leaves no margin around the code, so the image edge is the code
        // edge when it sits in the footer.
        val qrBitmap = ShareLocationQr.renderQrBitmap(
            payload = url,
            targetSizePx = qrPxSize,
            inkColor = qrForeground,
            bgColor = qrBackground,
            quietZoneModules = 0,
        ) ?: return null
        return PosterImage.fromBitmap(qrBitmap)
    }

    /**
     * Finds a template's height by running it with `cardHeightPt = 0` on a
     * `MeasureOnlyPosterDrawSurface` wrapper. Every template checks `cardHeightPt > 0f` before
     * drawing its footer. In this pass the footer is only sized through `footerHeight`. The
     * returned value is the template's final y cursor.
     */
    fun measureTotalHeightPt(surface: PosterDrawSurface, model: CollectionPosterRenderRequest): Float =
        renderTemplate(MeasureOnlyPosterDrawSurface(surface), model, cardHeightPt = 0f)

    /**
     * Paints the paper background and then the template. If the caller passes no height, it first
     * measures on the same surface. It returns the height used, so callers such as `render` can
     * match the bitmap to it.
     */
    fun renderToSurface(
        surface: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        knownTotalHeightPt: Float? = null,
    ): Float {
        // The height must be known before anything is drawn, because the background covers the
        // full height and is painted first.
        val totalHeightPt = knownTotalHeightPt ?: measureTotalHeightPt(surface, model)
        drawFullBleedPaperBackground(surface, DESIGN_WIDTH_PT, totalHeightPt, model.isNight, model.template)
        renderTemplate(surface, model, totalHeightPt)
        return totalHeightPt
    }

    /**
     * Picks the drawing function for the template. The `when` covers every
     * `CollectionPosterTemplate` value, so adding a template means adding a branch here. Each
     * branch returns its own total height.
     */
    private fun renderTemplate(s: PosterDrawSurface, model: CollectionPosterRenderRequest, cardHeightPt: Float): Float =
        when (model.template) {
            CollectionPosterTemplate.MONTHLY_SPECIMEN -> drawMonthlySpecimen(s, model, cardHeightPt)
            CollectionPosterTemplate.MONTHLY_PHOTO_CALENDAR -> drawMonthlyPhotoCalendar(s, model, cardHeightPt)
            CollectionPosterTemplate.MONTHLY_RECEIPT -> drawMonthlyReceipt(s, model, cardHeightPt)
            CollectionPosterTemplate.MONTHLY_MAGAZINE_BENTO -> drawMonthlyMagazineBento(s, model, cardHeightPt)
            CollectionPosterTemplate.MONTHLY_CONTACT_SHEET -> drawMonthlyContactSheet(s, model, cardHeightPt)
            CollectionPosterTemplate.CUP_SPECIMEN_BOARD -> drawCupSpecimenBoard(s, model, cardHeightPt)
            CollectionPosterTemplate.CUP_STAMP_MATRIX -> drawCupStampMatrix(s, model, cardHeightPt)
            CollectionPosterTemplate.STORE_PUNCH_CARD -> drawStorePunchCard(s, model, cardHeightPt)
            CollectionPosterTemplate.STORE_MENU_BOARD -> drawStoreMenuBoard(s, model, cardHeightPt)
        }

    /**
     * Fills the whole canvas with the paper colour. The receipt template gets a flat colour only.
     * Every other template gets a base colour plus a faint grain layer drawn over it.
     */
    private fun drawFullBleedPaperBackground(
        s: PosterDrawSurface,
        widthPt: Float,
        heightPt: Float,
        isNight: Boolean,
        template: CollectionPosterTemplate,
    ) {
        // The receipt branch returns before the grain is drawn, so receipts stay plain.
        if (template == CollectionPosterTemplate.MONTHLY_RECEIPT) {
            s.drawRect(-1f, -1f, widthPt + 2f, heightPt + 2f, if (isNight) 0xFF221D19.toInt() else 0xFFFCF8F0.toInt())
            return
        }
        // The rectangle starts at -1 and is sized past `widthPt` and `heightPt`. It therefore
        // overshoots every canvas edge and leaves no unpainted sliver at the bitmap border.
        val baseColor = if (isNight) 0xFF1C1815.toInt() else 0xFFFAF3E6.toInt()
        // The grain colour is turned almost transparent, at 4% alpha for night and 4.5% for day,
        // so it adds texture without shifting the base tone.
        val grainColor = SharePalette.withAlpha(
            if (isNight) 0xFFFFF0D2.toInt() else 0xFF6E4A22.toInt(),
            if (isNight) 0.04f else 0.045f,
        )
        s.drawRect(-1f, -1f, widthPt + 2f, heightPt + 2f, baseColor)
        s.drawPaperGrain(widthPt, heightPt, grainColor)
    }

    /**
     * Formats an instant as `MM.dd` in the request's zone. The third of a month becomes `xx.03`.
     * The zone matters: a meal just after midnight in one zone can fall on the previous day in
     * another.
     */
    private fun shortDate(millis: Long, zoneId: ZoneId): String =
        Instant.ofEpochMilli(millis).atZone(zoneId).format(shortDateFormatter)

    /**
     * Formats an instant as `yyyy.MM` in the request's zone. The cup matrix and punch card compare
     * these strings to decide whether a range covers one month or two.
     */
    private fun monthYearTag(millis: Long, zoneId: ZoneId): String =
        Instant.ofEpochMilli(millis).atZone(zoneId).format(monthYearTagFormatter)

    /**
     * Formats a `YearMonth` directly with zero padding: March becomes `yyyy.03`. `Locale.US` keeps
     * the digits ASCII.
     */
    private fun yearMonthTag(ym: YearMonth): String =
        "%04d.%02d".format(Locale.US, ym.year, ym.monthValue)

    /**
     * Builds a period string from the 1st to the month's last day. An April value yields
     * `yyyy.04.01 - 04.30`. `lengthOfMonth` gives 29 for February in a leap year.
     */
    private fun monthDaySpan(ym: YearMonth): String =
        "%04d.%02d.01 - %02d.%02d".format(Locale.US, ym.year, ym.monthValue, ym.monthValue, ym.lengthOfMonth())

    /**
     * Chinese and Japanese share the year-month character form, and Korean uses its own form with
     * spaces. Every other language gets the locale's full standalone month name followed by the
     * year.
     */
    private fun localizedYearMonth(ym: YearMonth, locale: Locale): String =
        when (locale.language.lowercase()) {
            "zh", "ja" -> "${ym.year}年${ym.monthValue}月"
            "ko" -> "${ym.year}년 ${ym.monthValue}월"
            else -> ym.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
        }

    /** 纯月份名（无年）。 */
    private fun standaloneMonthName(ym: YearMonth, locale: Locale): String =
        ym.month.getDisplayName(TextStyle.FULL_STANDALONE, locale)

    /**
     * Gives the footer height without drawing. It must use the same rules as
     * `drawPosterBrandFooter`; otherwise the measured poster height would differ from the drawn
     * one. The content height is the larger of the 12pt label line and the QR slot. For example, a
     * 16pt label and a 26pt day-theme QR give 26pt.
     */
    private fun footerHeight(s: PosterDrawSurface, model: CollectionPosterRenderRequest, withDivider: Boolean = false): Float {
        val labelH = s.textLineHeight(PosterFontKind.SHIKE, 12f)
        // The QR slot counts only when the mode is not `NONE` and an image was supplied, the same
        // test the drawing path applies.
        val qrH = if (model.qrMode != ShareQrMode.NONE && model.qrImage != null) {
            if (model.isNight) 30f else 26f
        } else 0f
        val contentH = max(labelH, qrH)
        // The divider adds 10.6pt, the same offset `drawPosterBrandFooter` adds below its divider
        // line.
        return if (withDivider) contentH + 10.6f else contentH
    }

    /**
     * Draws an optional hairline divider and then the footer band. The brand text sits on the
     * left, vertically centred in the band, and the QR icon is anchored at `right`. The brand text
     * may shrink to 0.8 scale and is limited to the width left after the QR slot plus an 8pt gap,
     * never below 40pt. It returns the height consumed, which matches `footerHeight` for the same
     * arguments.
     */
    private fun drawPosterBrandFooter(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        left: Float,
        right: Float,
        topY: Float,
        withDivider: Boolean = false,
    ): Float {
        val textColor = if (model.isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()
        val dividerColor = if (model.isNight) 0xFF34291F.toInt() else 0xFFE2D4BC.toInt()
        var currentY = topY
        if (withDivider) {
            // The line sits 0.3pt below `topY`, so a 0.6pt stroke stays inside the footer band
            // instead of straddling its top edge.
            s.drawLine(left, topY + 0.3f, right, topY + 0.3f, dividerColor, 0.6f)
            currentY = topY + 10.6f
        }
        val brandText = "${model.strings.appName} · ${model.strings.personalFoodJournal}"
        val labelH = s.textLineHeight(PosterFontKind.SHIKE, 12f)
        val qrSize = if (model.qrMode != ShareQrMode.NONE && model.qrImage != null) {
            if (model.isNight) 30f else 26f
        } else 0f
        val footerH = max(labelH, qrSize)
        val centerY = currentY + footerH / 2f
        // The image is re-checked against the mode. With `NONE`, or with no image, no width is
        // reserved and the brand text can use the full span.
        val qrImage = if (model.qrMode != ShareQrMode.NONE) model.qrImage else null
        val reservedQr = if (qrImage != null) qrSize else 0f
        // On the 296pt monthly content width with a 26pt day QR, the brand text may use 296 − (26
        // + 8) = 262pt.
        val maxBrandW = max(40f, (right - left) - if (reservedQr > 0f) reservedQr + 8f else 0f)
        s.drawTextLine(brandText, left, centerY, PosterFontKind.SHIKE, 12f, textColor,
            maxWidth = maxBrandW, minScale = 0.8f)
        if (qrImage != null) {
            // Receives the right edge and the band's vertical centre. The QR is placed by those
            // coordinates, not by the text width.
            s.drawCleanQrIcon(qrImage, right, centerY, model.isNight)
        }
        // Returns the divider offset (0 or 10.6) plus the band height, so the caller can advance
        // its y cursor by exactly this amount.
        return currentY - topY + footerH
    }

    /** 带轻阴影和纸板边框的独立菜品展示卡，用于宫格型版式。 */
    private fun drawGridDishImage(
        s: PosterDrawSurface,
        photo: CollectionPosterDecodedPhoto?,
        isNight: Boolean,
        cx: Float,
        cy: Float,
        cellWidth: Float,
        cellHeight: Float,
        angle: Float,
    ) {
        // The day/night colour pairs repeat in the other image helpers. Editing one here does not
        // change the matching colours elsewhere in this object.
        val stickerBorderColor = if (isNight) 0xFFF0E9DA.toInt() else 0xFFFFFDF8.toInt()
        val surfaceColor = if (isNight) 0xFF2A221B.toInt() else 0xFFEFE3CC.toInt()
        val borderColor = if (isNight) 0xFF34291F.toInt() else 0xFFE2D4BC.toInt()
        val faintColor = if (isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()
        // There are three cases. A cutout is drawn as a sticker, rotated by `angle` about the cell
        // centre. A regular photo becomes a shadowed rounded card with the image cropped inside
        // and a hairline border; it does not use `angle`. A missing photo gets a plain rounded
        // tile with a fork-and-knife icon sized to 28% of the shorter side.
        if (photo != null) {
            if (photo.isCutout) {
                // The save, translate and rotate are scoped so that only the sticker turns. The
                // matching `restore` must stay paired, or later drawing would inherit the
                // rotation.
                s.save()
                s.translate(cx, cy)
                if (angle != 0f) s.rotate(angle)
                // The sticker is drawn at (0, 0) because the canvas origin was moved to the cell
                // centre just before.
                s.drawCutoutSticker(
                    photo.image,
                    0f,
                    0f,
                    cellWidth,
                    cellHeight,
                    2.5f,
                    stickerBorderColor,
                    SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.32f else 0.14f),
                )
                s.restore()
            } else {
                // The shadowed fill is drawn first. The cropped image then covers it, so only the
                // shadow shows around the card edges.
                s.drawRoundRect(
                    left = cx - cellWidth / 2f,
                    top = cy - cellHeight / 2f,
                    right = cx + cellWidth / 2f,
                    bottom = cy + cellHeight / 2f,
                    cornerRadiusPt = 10f,
                    fillColor = surfaceColor,
                    shadowElevationPt = 5f,
                    shadowOffsetXPt = 2f,
                    shadowColor = SharePalette.withAlpha(0xFF000000.toInt(), 0.08f),
                )
                s.drawImageCropped(
                    photo.image,
                    cx - cellWidth / 2f,
                    cy - cellHeight / 2f,
                    cx + cellWidth / 2f,
                    cy + cellHeight / 2f,
                    cornerRadius = 10f,
                )
                // The border goes on last, so it stays visible over the image's edge pixels.
                s.strokeRoundRect(
                    cx - cellWidth / 2f,
                    cy - cellHeight / 2f,
                    cx + cellWidth / 2f,
                    cy + cellHeight / 2f,
                    cornerRadius = 10f,
                    colorArgb = borderColor,
                    strokeWidthPt = 0.5f,
                )
            }
        } else {
            // The placeholder has the same rounded shape as a photo card but no shadow.
            s.drawRoundRect(
                left = cx - cellWidth / 2f,
                top = cy - cellHeight / 2f,
                right = cx + cellWidth / 2f,
                bottom = cy + cellHeight / 2f,
                cornerRadiusPt = 10f,
                fillColor = surfaceColor,
            )
            // For example, a 135×124 cell gives an icon size of 124 × 0.28 ≈ 34.7pt.
            s.drawForkKnifeIcon(cx, cy, min(cellWidth, cellHeight) * 0.28f, faintColor)
        }
    }

    /** 列表左侧的菜品缩略图 — 透明 cutout 时画白描边 + 阴影，普通 photo 时圆角裁剪。 */
    private fun drawRowDishThumbnail(
        s: PosterDrawSurface,
        photo: CollectionPosterDecodedPhoto?,
        isNight: Boolean,
        cx: Float,
        cy: Float,
        size: Float,
    ) {
        // The colour pairs match those in `drawGridDishImage`, so thumbnails and grid cards look
        // alike in both themes.
        val stickerBorderColor = if (isNight) 0xFFF0E9DA.toInt() else 0xFFFFFDF8.toInt()
        val surfaceColor = if (isNight) 0xFF2A221B.toInt() else 0xFFEFE3CC.toInt()
        val faintColor = if (isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()
        // This is a smaller version of `drawGridDishImage` without rotation or shadow cards.
        // Cutouts get a 2pt light outline and a soft shadow. Photos are cropped into a 9pt-radius
        // square. With no photo, a rounded tile is drawn with a fixed 16pt icon.
        if (photo != null) {
            if (photo.isCutout) {
                s.drawCutoutSticker(
                    photo.image,
                    cx,
                    cy,
                    size,
                    size,
                    2f,
                    stickerBorderColor,
                    SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.3f else 0.12f),
                )
            } else {
                s.drawImageCropped(
                    photo.image,
                    cx - size / 2f,
                    cy - size / 2f,
                    cx + size / 2f,
                    cy + size / 2f,
                    cornerRadius = 9f,
                )
            }
        } else {
            s.drawRoundRect(
                left = cx - size / 2f,
                top = cy - size / 2f,
                right = cx + size / 2f,
                bottom = cy + size / 2f,
                cornerRadiusPt = 9f,
                fillColor = surfaceColor,
            )
            // The icon stays 16pt whatever the `size`, unlike the grid helper, which scales its
            // icon with the cell.
            s.drawForkKnifeIcon(cx, cy, 16f, faintColor)
        }
    }

    /** 把 "12 餐 · 9 家" 解析成多段，数字用 semibold + accent、其余文字用 regular + dim。
     *  把所有连续 ASCII 数字识别为高亮 span，其余作为普通文字。 */
    private fun tokenizeDigitsSpan(raw: String, dimColor: Int, accentColor: Int): List<StyledSpan> {
        // Splits a string into runs of ASCII digits and runs of everything else. Digit runs become
        // semibold accent spans; the rest become regular dim spans. For example, `3 meals` gives
        // the spans `3` (accent) and ` meals` (dim). Only `'0'..'9'` count as digits, so
        // full-width numerals stay in the dim runs. An empty string yields an empty list.
        val list = mutableListOf<StyledSpan>()
        var buffer = StringBuilder()
        // Starts as null, so the first character never triggers a flush of an empty, untyped
        // buffer.
        var isDigit: Boolean? = null
        fun flush() {
            // `flush` does nothing before the first character has been seen, or when the buffer is
            // already empty.
            val type = isDigit ?: return
            if (buffer.isEmpty()) return
            if (type) {
                list += StyledSpan(buffer.toString(), PosterFontKind.SANS_SEMIBOLD, accentColor)
            } else {
                list += StyledSpan(buffer.toString(), PosterFontKind.SANS_REGULAR, dimColor)
            }
            // A fresh builder replaces the old one. The previous span already holds its own copy
            // of the text via `toString()`.
            buffer = StringBuilder()
        }
        for (ch in raw) {
            val chDigit = ch in '0'..'9'
            // A run ends when the digit/non-digit class changes. `12a` therefore flushes `12` just
            // before `a` is appended.
            if (isDigit != null && isDigit != chDigit) flush()
            isDigit = chDigit
            buffer.append(ch)
        }
        // Emits the trailing run, which the loop never flushes on its own.
        flush()
        return list
    }

    /** 月度标本：统计行的数字 span 用 accent，总宽超过内容宽时等比缩小字号。 */
    private fun drawMonthlySpecimen(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        cardHeightPt: Float,
    ): Float {
        // Lays out the monthly specimen in order: a centred title, a centred stats line built from
        // styled spans, a grid of up to the entries returned for limit 16, each with a tilted
        // image and a caption, and then the footer. The y cursor moves down through each block,
        // and its final value is the poster height.
        val monthly = model.monthly
        // A null payload gives an empty list, which skips the grid entirely. The header, stats
        // line and footer are still laid out.
        val entries = monthly?.entriesForTemplate(16).orEmpty()
        // With no payload, the title falls back to the current month in the request's zone.
        val selectedMonth = monthly?.yearMonth ?: YearMonth.now(model.zoneId)
        val monthLabel = standaloneMonthName(selectedMonth, model.locale)
        val isNight = model.isNight
        val textColor = if (isNight) 0xFFF4ECE1.toInt() else 0xFF2B2118.toInt()
        val dimColor = if (isNight) 0xFF9E8F80.toInt() else 0xFF7D6D5D.toInt()
        val faintColor = if (isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()
        val thumbnailBackground = if (isNight) 0xFF27211C.toInt() else 0xFFF2E7D3.toInt()
        val accentColor = if (isNight) 0xFFE57A3C.toInt() else 0xFFD96B2B.toInt()
        val stickerBorderColor = if (isNight) 0xFFF0E9DA.toInt() else 0xFFFFFDF8.toInt()

        val specimenTitle = "$monthLabel · ${model.strings.foodSpecimensTitle}"
        val headerLineHeight = s.textLineHeight(PosterFontKind.SHIKE, 22f)
        s.drawTextLine(
            text = specimenTitle,
            cx = MONTHLY_CONTENT_W / 2f + MONTHLY_H_PAD,
            cy = headerLineHeight / 2f + MONTHLY_TOP_PAD,
            kind = PosterFontKind.SHIKE,
            sizePt = 22f,
            colorArgb = textColor,
            maxWidth = MONTHLY_CONTENT_W,
            alignment = PosterTextAlign.CENTER,
            minScale = 0.75f,
        )
        // The y cursor starts just below the title line, with a 4pt gap.
        var y = MONTHLY_TOP_PAD + headerLineHeight + 4f

        val stats = monthly
        // Without stats, the meal count falls back to the number of entries shown. Store and drink
        // counts fall back to 0, which hides their segments.
        val totalMeals = stats?.totalMeals ?: entries.size
        val storeCount = stats?.storeCount ?: 0
        val drinkCount = stats?.drinkCount ?: 0
        val cityLabel = stats?.cityLabel
        val statsSpans = mutableListOf<StyledSpan>()
        // Adds a ` · ` separator only when something already precedes it. This keeps a separator
        // from leading the line when there is no city.
        fun addSepIfNeeded() {
            if (statsSpans.isNotEmpty()) statsSpans += StyledSpan(" · ", PosterFontKind.SANS_REGULAR, dimColor)
        }
        // The city label comes first when it is present and non-empty.
        if (cityLabel != null && cityLabel.isNotEmpty()) {
            statsSpans += StyledSpan(cityLabel, PosterFontKind.SANS_REGULAR, dimColor)
        }
        // The meal count segment is added unconditionally, so the stats line is never empty.
        addSepIfNeeded()
        statsSpans += tokenizeDigitsSpan(model.strings.formatMealsCount(totalMeals), dimColor, accentColor)
        // The store and cup segments appear only for positive counts, so a month with no drinks
        // shows no `0 cups`.
        if (storeCount > 0) {
            addSepIfNeeded()
            statsSpans += tokenizeDigitsSpan(String.format(model.locale, model.strings.storesShortFmt, storeCount), dimColor, accentColor)
        }
        if (drinkCount > 0) {
            addSepIfNeeded()
            statsSpans += tokenizeDigitsSpan(String.format(model.locale, model.strings.cupsShortFmt, drinkCount), dimColor, accentColor)
        }
        // 根据 span 总宽自动等比缩放到 MONTHLY_CONTENT_W 之内，避免长串溢出
        val statsFontSizePt = 11f
        // Each span is measured at the 11pt base size to get the line's natural width.
        val baseWidths = statsSpans.map { s.measureTextWidth(it.text, it.font, statsFontSizePt) }
        val baseTotal = baseWidths.sum()
        // The line shrinks only when it is wider than the 296pt content width, and never below
        // 0.75. For example, a 370pt line gives 296 / 370 = 0.8, so the text is drawn at 8.8pt.
        val scale = if (baseTotal > MONTHLY_CONTENT_W && baseTotal > 0f) (MONTHLY_CONTENT_W / baseTotal).coerceIn(0.75f, 1f) else 1f
        val actualSizePt = statsFontSizePt * scale
        // Widths are measured again at the final size. These measured widths, not scaled ones,
        // drive the pen advance.
        val widths = statsSpans.map { s.measureTextWidth(it.text, it.font, actualSizePt) }
        val totalWidth = widths.sum()
        // `curX` is the left edge of the current span. It starts at the content centre minus half
        // the line width and moves right by each span's measured width, which centres the whole
        // line.
        var curX = MONTHLY_H_PAD + MONTHLY_CONTENT_W / 2f - totalWidth / 2f
        val statsLineCenterY = y + s.textLineHeight(PosterFontKind.SANS_REGULAR, statsFontSizePt) / 2f
        statsSpans.forEachIndexed { index, span ->
            s.drawTextLine(
                text = span.text,
                cx = curX,
                cy = statsLineCenterY,
                kind = span.font,
                sizePt = actualSizePt,
                colorArgb = span.colorArgb,
            )
            curX += widths[index]
        }
        // The cursor advances by the base-size line height plus 18pt, even when the text was
        // scaled down.
        y += s.textLineHeight(PosterFontKind.SANS_REGULAR, statsFontSizePt) + 18f

        if (entries.isNotEmpty()) {
            // The column count follows the entry count: 1–3 entries use 2 columns, 4–6 use 3, and
            // 7 or more use 4.
            val columns = when {
                entries.size <= 3 -> 2
                entries.size <= 6 -> 3
                else -> 4
            }
            val gridGap = 6f
            // The cell width is the content width minus the gaps, divided evenly: 145pt for 2
            // columns, about 94.7pt for 3 and 69.5pt for 4.
            val cellWidth = (MONTHLY_CONTENT_W - gridGap * (columns - 1)) / columns
            // Four-column cells are shorter, at 68pt instead of 86pt, so the denser grid keeps a
            // reasonable aspect ratio.
            val cellHeight = if (columns == 4) 68f else 86f
            val dailyTitleHeight = s.textLineHeight(PosterFontKind.SANS_REGULAR, 9.5f)
            // Each row holds the image cell, a 4pt gap and one caption line.
            val cellTotalHeight = cellHeight + 4f + dailyTitleHeight
            // This is ceiling division. Seven entries in 4 columns give (7 + 3) / 4 = 2 rows.
            val totalRows = (entries.size + columns - 1) / columns
            entries.forEachIndexed { idx, entry ->
                val col = idx % columns
                val row = idx / columns
                val cx = MONTHLY_H_PAD + col * (cellWidth + gridGap) + cellWidth / 2f
                // `cy` is the top of the row. Rows are spaced 10pt apart beyond their full cell
                // height.
                val cy = y + row * (cellTotalHeight + 10f)
                // `mm` is the image centre, half a cell below the row top. Both the sticker and
                // the card path rotate around it.
                val mm = cy + cellHeight / 2f

                val dish = model.resolvedDishVisual(entry)
                // The seed comes from the entry and its grid index. The same values give the same
                // tilt when the template runs again for the drawing pass.
                val seed = model.stableSeed(entry, idx)
                // Cutouts pass 4.5 as the second argument to `tiltAngle`; photos and empty cells
                // pass 3.5.
                val tiltDegrees = if (dish != null && dish.isCutout) model.tiltAngle(seed, 4.5f) else model.tiltAngle(seed, 3.5f)

                // The cutout sticker is drawn 4pt smaller than the cell in both directions,
                // leaving room for its outline and shadow.
                if (dish != null && dish.isCutout) {
                    s.save()
                    s.translate(cx, mm)
                    if (tiltDegrees != 0f) s.rotate(tiltDegrees)
                    s.drawCutoutSticker(
                        dish.image,
                        0f,
                        0f,
                        cellWidth - 4f,
                        cellHeight - 4f,
                        2.2f,
                        stickerBorderColor,
                        SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.3f else 0.14f),
                    )
                    s.restore()
                } else {
                    // 普通照片：带阴影的卡片略微悬浮在画布之上
                    s.save()
                    // Non-cutout cells use a fixed 56pt square (±28pt about the centre) whatever
                    // the cell size. In 4-column cells (69.5×68pt) it fits with a small margin.
                    s.translate(cx, mm)
                    if (tiltDegrees != 0f) s.rotate(tiltDegrees)
                    // 阴影
                    s.drawRoundRect(
                        left = -28f,
                        top = -28f,
                        right = 28f,
                        bottom = 28f,
                        cornerRadiusPt = 9f,
                        fillColor = thumbnailBackground,
                        shadowElevationPt = 4f,
                        shadowOffsetXPt = 2f,
                        shadowColor = SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.28f else 0.14f),
                    )
                    // A resolved photo is cropped into the square. Without one, the shadowed tile
                    // shows a fork-and-knife icon instead.
                    if (dish != null) {
                        s.drawImageCropped(dish.image, -28f, -28f, 28f, 28f, cornerRadius = 9f)
                    } else {
                        s.drawForkKnifeIcon(0f, 0f, 16f, faintColor)
                    }
                    // 白描边：让卡片边缘和暖纸背景有清晰分层
                    s.strokeRoundRect(
                        -28f,
                        -28f,
                        28f,
                        28f,
                        cornerRadius = 9f,
                        colorArgb = stickerBorderColor,
                        strokeWidthPt = 1.8f,
                    )
                    // Undoes the translate and rotate before the caption, which is drawn upright.
                    s.restore()
                }

                // The caption is centred under the cell, limited to the cell width, and `minScale
                // = 1f` keeps it from shrinking.
                s.drawTextLine(
                    text = entry.displayTitle(model.strings.fallbackMealTitle),
                    cx = cx,
                    cy = cy + cellHeight + 4f + dailyTitleHeight / 2f,
                    kind = PosterFontKind.SANS_REGULAR,
                    sizePt = 9.5f,
                    colorArgb = dimColor,
                    maxWidth = cellWidth,
                    alignment = PosterTextAlign.CENTER,
                    minScale = 1f,
                )
            }
            // Adds rows × the full row height, the 10pt gaps between rows and 22pt below the grid.
            // For 7 entries with an assumed 13pt caption line: 2 × 85 + 10 + 22 = 202pt.
            y += totalRows * cellTotalHeight + (totalRows - 1).coerceAtLeast(0).toFloat() * 10f + 22f
        }

        val footerTopY = y
        // The footer is drawn only when a real card height was passed. The measuring pass sizes it
        // with `footerHeight`, which yields the same height because no divider is used.
        val footerH = if (cardHeightPt > 0f) {
            drawPosterBrandFooter(s, model, MONTHLY_H_PAD, MONTHLY_H_PAD + MONTHLY_CONTENT_W, footerTopY)
        } else {
            footerHeight(s, model)
        }
        // 20pt of bottom margin follows the footer.
        y += footerH + 20f

        return y
    }

    /**
     * 月历里每天代表图的选取规则：
     *   1. 有照片的记录优先；
     *   2. 透明抠图优先；
     *   3. 纯饮品排在带食物的记录之后；
     *   4. 仍并列 —— 按录入时间、再按 id 保证确定性。
     */
    private fun pickCalendarRepresentative(
        entries: List<EntryWithPhotos>,
        model: CollectionPosterRenderRequest,
    ): EntryWithPhotos? {
        // An empty day has no representative. The calendar then draws only the day number for that
        // cell.
        if (entries.isEmpty()) return null
        // Sorts the whole day list and takes the first entry. The comparator checks, in order: an
        // entry with a resolved visual beats one without; a cutout beats a non-cutout; a non-drink
        // beats a pure drink; the earlier datetime wins; the smaller id wins. `resolvedDishVisual`
        // is called on every comparison.
        return entries.sortedWith { lhs, rhs ->
            val leftDish = model.resolvedDishVisual(lhs)
            val rightDish = model.resolvedDishVisual(rhs)
            val leftHasPhoto = leftDish != null
            val rightHasPhoto = rightDish != null
            if (leftHasPhoto != rightHasPhoto) return@sortedWith if (leftHasPhoto) -1 else 1
            // When no visual resolves, cutout status falls back to whether any visible photo is a
            // cutout. This only matters between two entries that both lack a resolved visual.
            val leftCutout = leftDish?.isCutout ?: lhs.visiblePhotos.any { it.isCutout }
            val rightCutout = rightDish?.isCutout ?: rhs.visiblePhotos.any { it.isCutout }
            if (leftCutout != rightCutout) return@sortedWith if (leftCutout) -1 else 1
            val leftDrink = CollectionPosterMonthlyPayload.isPureDrink(lhs)
            val rightDrink = CollectionPosterMonthlyPayload.isPureDrink(rhs)
            if (leftDrink != rightDrink) return@sortedWith if (leftDrink) 1 else -1
            // The earliest-logged entry wins a tie. The id comparison is the last tie-break, so
            // equal datetimes still give a fixed choice.
            val datetimeOrder = lhs.entry.datetime.compareTo(rhs.entry.datetime)
            if (datetimeOrder != 0) datetimeOrder else lhs.entry.id.compareTo(rhs.entry.id)
        }.first()
    }

    /**
     * 日历网格：有记录的日子显示当天代表菜品图和日期数字，其余日子只显示数字。
     * 只显示选中月份，非本月格子留空。
     */
    private fun drawMonthlyPhotoCalendar(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        cardHeightPt: Float,
    ): Float {
        // Lays out a month calendar. A title row shows the month on the left and a day/meal count
        // on the right. Below it come a weekday header, a rule and a grid of 48pt cells that
        // starts on the configured first weekday. Days with records show their representative
        // image above a small number; other days show a larger faint number. Cells outside the
        // month stay empty. The footer follows.
        val monthly = model.monthly
        val selectedMonth = monthly?.yearMonth ?: YearMonth.now(model.zoneId)
        // Uses all selected entries for the month with no limit, since the calendar places each
        // entry by its day.
        val monthEntries = monthly?.selectedEntries.orEmpty()
        val isNight = model.isNight
        val textColor = if (isNight) 0xFFF4ECE1.toInt() else 0xFF2B2118.toInt()
        val dimColor = if (isNight) 0xFF9E8F80.toInt() else 0xFF7D6D5D.toInt()
        val faintColor = if (isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()
        val ruleColor = if (isNight) 0xFF34291F.toInt() else 0xFFE2D4BC.toInt()
        val cellBackground = if (isNight) 0xFF27211C.toInt() else 0xFFF2E7D3.toInt()
        val stickerBorderColor = if (isNight) 0xFFF0E9DA.toInt() else 0xFFFFFDF8.toInt()
        // The night outline is a light colour at 22% alpha, so framed photos get a soft edge on
        // dark paper.
        val dailyFramedBorderColor = if (isNight) {
            SharePalette.withAlpha(0xFFFFF5E6.toInt(), 0.22f)
        } else {
            0xFFFFFDF8.toInt()
        }

        val y0 = MONTHLY_TOP_PAD
        val cx = MONTHLY_H_PAD

        // 年月标签：`2026年7月`（中/日）或 `July 2026`（en）或 `2026년 7월`（ko）
        val monthLabel = localizedYearMonth(selectedMonth, model.locale)
        // Counts distinct local dates in the request's zone. Five entries on three dates give 3
        // days.
        val daysEatingWellText = String.format(model.locale, model.strings.daysEatingWellFmt, monthEntries.map { java.time.Instant.ofEpochMilli(it.entry.datetime).atZone(model.zoneId).toLocalDate() }.toSet().size)
        val totalMealsText = String.format(model.locale, model.strings.totalMealsFmt, monthEntries.size)
        val subLabel = "$daysEatingWellText · $totalMealsText"
        val titleLineHeight = s.textLineHeight(PosterFontKind.SHIKE, 24f)
        // 副标签先测宽，再让年月标题占满余下宽度
        val subWidth = min(176f, s.measureTextWidth(subLabel, PosterFontKind.SANS_REGULAR, 11f))
        // The subtitle width, capped at 176pt, is measured first, and the title gets the rest
        // minus 8pt, but never less than 72pt. A 150pt subtitle leaves 296 − 150 − 8 = 138pt for
        // the title.
        s.drawTextLine(
            text = monthLabel,
            cx = cx,
            cy = y0 + titleLineHeight / 2f,
            kind = PosterFontKind.SHIKE,
            sizePt = 24f,
            colorArgb = textColor,
            maxWidth = max(72f, MONTHLY_CONTENT_W - subWidth - 8f),
            minScale = 0.75f,
        )
        // The subtitle is right-aligned at the content's right edge and sits 2pt lower than the
        // title centre.
        s.drawTextLine(
            text = subLabel,
            cx = cx + MONTHLY_CONTENT_W,
            cy = y0 + titleLineHeight / 2f + 2f,
            kind = PosterFontKind.SANS_REGULAR,
            sizePt = 11f,
            colorArgb = dimColor,
            maxWidth = 176f,
            alignment = PosterTextAlign.RIGHT,
            minScale = 0.78f,
        )
        var y = y0 + titleLineHeight + 16f

        // 周几表头，本地化窄符号
        val firstDayOfWeek = model.weekStart.resolvedFirstDayOfWeek(model.locale)
        // `DayOfWeek.plus` wraps around the week, so starting from Sunday this yields Sunday
        // through Saturday. `NARROW_STANDALONE` gives single-letter symbols in most locales.
        val weekdaySymbols = (0..6).map {
            firstDayOfWeek.plus(it.toLong()).getDisplayName(TextStyle.NARROW_STANDALONE, model.locale)
        }
        val columnGap = 3f
        // Seven columns with six 3pt gaps: (296 − 18) / 7 ≈ 39.7pt per column.
        val cellWidth = (MONTHLY_CONTENT_W - columnGap * 6) / 7f
        val weekdayLabelLineHeight = s.textLineHeight(PosterFontKind.SANS_REGULAR, 10.5f)
        for (idx in 0 until 7) {
            val lx = cx + idx * (cellWidth + columnGap) + cellWidth / 2f
            s.drawTextLine(
                text = weekdaySymbols[idx],
                cx = lx,
                cy = y + weekdayLabelLineHeight / 2f,
                kind = PosterFontKind.SANS_REGULAR,
                sizePt = 10.5f,
                colorArgb = dimColor,
                alignment = PosterTextAlign.CENTER,
            )
        }
        y += weekdayLabelLineHeight + 5f
        // A hairline rule under the weekday header, offset 0.3pt so the 0.6pt stroke lies below
        // `y`.
        s.drawLine(cx, y + 0.3f, cx + MONTHLY_CONTENT_W, y + 0.3f, ruleColor, 0.6f)
        y += 8.6f

        // 按日分组
        val byDay = HashMap<Int, MutableList<EntryWithPhotos>>()
        // Groups entries by day of month in the request's zone. The grid lookup below is keyed
        // only by that number.
        monthEntries.forEach {
            val day = java.time.Instant.ofEpochMilli(it.entry.datetime).atZone(model.zoneId).dayOfMonth
            byDay.getOrPut(day) { ArrayList() }.add(it)
        }
        // Counts the blank cells before the 1st. For a month starting on a Wednesday (value 3)
        // with Monday first (value 1): (3 − 1 + 7) % 7 = 2. With Sunday first (value 7): (3 − 7 +
        // 7) % 7 = 3.
        val firstDayOffset = (selectedMonth.atDay(1).dayOfWeek.value - firstDayOfWeek.value + 7) % 7
        val daysInMonth = selectedMonth.lengthOfMonth()
        // This is ceiling division over the cells. An offset of 2 with 31 days gives (2 + 31 + 6)
        // / 7 = 5 rows; an offset of 6 with 31 days gives 43 / 7 = 6 rows.
        val totalRows = max(1, (firstDayOffset + daysInMonth + 6) / 7)
        val calendarCellHeight = 48f
        val calendarRowSpacing = 8f
        // For example, 5 rows take 5 × 48 + 4 × 8 = 272pt.
        val calendarHeight = totalRows * calendarCellHeight + (totalRows - 1).coerceAtLeast(0) * calendarRowSpacing
        val weekdaySymbolAlpha = 0.65f
        // This faded colour is used for the numbers of days with no records.
        val weekdayLabelColor = SharePalette.withAlpha(faintColor, weekdaySymbolAlpha)
        val calendarDayLabelLineHeight = s.textLineHeight(PosterFontKind.SANS_SEMIBOLD, 9f)
        for (cellIdx in 0 until totalRows * 7) {
            val row = cellIdx / 7
            val col = cellIdx % 7
            // Maps a cell to a day number. Cells before the 1st or after the last day fall outside
            // 1..daysInMonth and are skipped, leaving them blank.
            val day = cellIdx - firstDayOffset + 1
            if (day !in 1..daysInMonth) continue
            val cellX = cx + col * (cellWidth + columnGap) + cellWidth / 2f
            val cellY0 = y + row * (calendarCellHeight + calendarRowSpacing)
            val dayEntries = byDay[day].orEmpty()
            // Picks the day's image according to `pickCalendarRepresentative`. A null result sends
            // the cell to the number-only branch.
            val representative = pickCalendarRepresentative(dayEntries, model)
            if (representative != null) {
                val dish = model.resolvedDishVisual(representative)

                // 上：当天代表图
                val calendarStickerSize = 36f
                // A 36pt image area is centred on the top part of the 48pt cell, leaving room for
                // the small number below.
                val imageCenterY = cellY0 + calendarStickerSize / 2f
                if (dish != null && dish.isCutout) {
                    s.drawCutoutSticker(
                        dish.image,
                        cellX,
                        imageCenterY,
                        calendarStickerSize,
                        calendarStickerSize,
                        1.8f,
                        stickerBorderColor,
                        SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.30f else 0.13f),
                    )
                } else {
                    // Non-cutout days use a 32pt square (±16pt), slightly smaller than the 36pt
                    // cutout area, with a shadow, a crop or an icon, and an outline.
                    val imageLeft = cellX - 16f
                    val imageTop = imageCenterY - 16f
                    val imageRight = cellX + 16f
                    val imageBottom = imageCenterY + 16f
                    s.drawRoundRect(
                        left = imageLeft,
                        top = imageTop,
                        right = imageRight,
                        bottom = imageBottom,
                        cornerRadiusPt = 8.5f,
                        fillColor = cellBackground,
                        shadowElevationPt = 2.5f,
                        shadowOffsetXPt = 1.2f,
                        shadowColor = SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.28f else 0.11f),
                    )
                    if (dish != null) {
                        s.drawImageCropped(dish.image, imageLeft, imageTop, imageRight, imageBottom, cornerRadius = 8.5f)
                    } else {
                        s.drawForkKnifeIcon(cellX, imageCenterY, 11f, faintColor)
                    }
                    s.strokeRoundRect(
                        imageLeft,
                        imageTop,
                        imageRight,
                        imageBottom,
                        cornerRadius = 8.5f,
                        colorArgb = dailyFramedBorderColor,
                        strokeWidthPt = 1.4f,
                    )
                }
                // 下：日期数字
                val dayY = cellY0 + calendarStickerSize
                // The day number sits 1pt below the image area in 9pt semibold.
                s.drawTextLine(
                    text = day.toString(),
                    cx = cellX,
                    cy = dayY + 1f + calendarDayLabelLineHeight / 2f,
                    kind = PosterFontKind.SANS_SEMIBOLD,
                    sizePt = 9f,
                    colorArgb = dimColor,
                    alignment = PosterTextAlign.CENTER,
                )
            } else {
                // 没有记录的日子：只画日期数字
                val numberY = cellY0 + calendarCellHeight / 2f
                // A day without records shows only a 12pt number, centred vertically in the full
                // cell height.
                s.drawTextLine(
                    text = day.toString(),
                    cx = cellX,
                    cy = numberY,
                    kind = PosterFontKind.SANS_REGULAR,
                    sizePt = 12f,
                    colorArgb = weekdayLabelColor,
                    alignment = PosterTextAlign.CENTER,
                )
            }
        }
        // Advances past the grid's measured height plus 20pt, whatever the number of days that had
        // images.
        y += calendarHeight + 20f

        val footerTopY = y
        val footerH = if (cardHeightPt > 0f) {
            drawPosterBrandFooter(s, model, MONTHLY_H_PAD, MONTHLY_H_PAD + MONTHLY_CONTENT_W, footerTopY)
        } else {
            footerHeight(s, model)
        }
        y += footerH + 20f

        return y
    }

    private fun drawMonthlyReceipt(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        cardHeightPt: Float,
    ): Float {
        // Lays out a receipt. The blocks are: a letter-spaced title with the month; a meta line
        // giving the period, place and a meal-count number; a dashed rule; one row per entry
        // (date, title, optional store, dotted leader, trailing unit); up to four photo stickers;
        // a double rule; a 2×2 stats block; a row with the top store and a rotated stamp; and the
        // footer.
        val monthly = model.monthly
        val selectedMonth = monthly?.yearMonth ?: YearMonth.now(model.zoneId)
        // Asks the payload for entries with limit 14; a null payload gives no item rows.
        val monthEntries = monthly?.entriesForTemplate(14).orEmpty()
        val isNight = model.isNight
        val textColor = if (isNight) 0xFFF4ECE1.toInt() else 0xFF2B2118.toInt()
        val dimColor = if (isNight) 0xFF9E8F80.toInt() else 0xFF7D6D5D.toInt()
        val faintColor = if (isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()
        val ruleColor = if (isNight) 0xFF34291F.toInt() else 0xFFE2D4BC.toInt()
        val stampInk = if (isNight) 0xFFE57A3C.toInt() else 0xFFD96B2B.toInt()
        val stickerBorderColor = if (isNight) 0xFFF0E9DA.toInt() else 0xFFFFFDF8.toInt()

        val cx = MONTHLY_H_PAD
        val contentWidth = MONTHLY_CONTENT_W
        val y0 = MONTHLY_TOP_PAD

        val stats = monthly
        val totalMeals = stats?.totalMeals ?: monthEntries.size
        // The active-day count is 0 when there is no payload.
        val mealDays = stats?.allMealDaysCount(model.zoneId) ?: 0
        val storeCount = stats?.storeCount ?: 0
        val drinkCount = stats?.drinkCount ?: 0
        val topStore = stats?.topStore()

        val title = model.strings.dinerTitle
        val ymLabel = localizedYearMonth(selectedMonth, model.locale)
        val headerLineHeight = s.textLineHeight(PosterFontKind.SHIKE, 19f)
        s.drawTextLine(
            text = "$title · $ymLabel",
            cx = cx + contentWidth / 2f,
            cy = y0 + headerLineHeight / 2f,
            kind = PosterFontKind.SHIKE,
            sizePt = 19f,
            colorArgb = textColor,
            maxWidth = contentWidth,
            alignment = PosterTextAlign.CENTER,
            minScale = 0.75f,
            letterSpacingEm = 1.5f,
        )
        var y = y0 + headerLineHeight + 5f

        // The meta line shows the city when one exists and falls back to the app name.
        val brandName = stats?.cityLabel?.takeIf { it.isNotEmpty() } ?: model.strings.appName
        val period = monthDaySpan(selectedMonth)
        // Zero-pads the meal count to three digits: 7 meals give `#007`, while 1234 gives `#1234`
        // without truncation.
        val receiptId = String.format(Locale.US, "#%03d", totalMeals)
        val headerMetaText = "$period · $brandName · $receiptId"
        val headerMetaLineHeight = s.textLineHeight(PosterFontKind.MONO_MEDIUM, 10f)
        s.drawTextLine(
            text = headerMetaText,
            cx = cx + contentWidth / 2f,
            cy = y + headerMetaLineHeight / 2f,
            kind = PosterFontKind.MONO_MEDIUM,
            sizePt = 10f,
            colorArgb = dimColor,
            maxWidth = contentWidth,
            alignment = PosterTextAlign.CENTER,
            minScale = 0.75f,
        )
        y += headerMetaLineHeight + 14f

        // 装饰分隔线（hairline dashed rule）
        s.drawLine(cx, y + 0.5f, cx + contentWidth, y + 0.5f, SharePalette.withAlpha(faintColor, 0.55f), 0.8f, floatArrayOf(3f, 3f))
        // Covers the dashed rule just drawn: 3pt dashes with 3pt gaps at 55% of the faint colour,
        // followed by a 15pt space.
        y += 15f

        // 按餐商品行
        if (monthEntries.isNotEmpty()) {
            // Each row's height is one semibold title line, and the rows have 6pt between them.
            val itemTitleSizePt = 11.5f
            val itemRowHeight = s.textLineHeight(PosterFontKind.SANS_SEMIBOLD, itemTitleSizePt)
            val itemSpacing = 6f
            val trailFont = PosterFontKind.SANS_REGULAR
            val trailFontSizePt = 10.5f

            monthEntries.forEachIndexed { idx, entry ->
                val dateText = shortDate(entry.entry.datetime, model.zoneId)
                val drinkOnly = CollectionPosterMonthlyPayload.isPureDrink(entry)
                // Pure drinks get the short cup word; everything else gets the short meal word.
                val trailRemark = if (drinkOnly) model.strings.oneCupShort else model.strings.oneMealShort
                val title = entry.displayTitle(model.strings.fallbackMealTitle)
                val rawStore = HarvestEngine.trimmedStore(entry)
                // Removes a branch suffix from the store name. If nothing remains, the raw name is
                // used. The store is then hidden when empty or identical to the title, so the same
                // text never appears twice on a row.
                val storeText = if (rawStore != null) {
                    val short = CollectionPosterLogic.stripBranchSuffix(rawStore)
                    val final = if (short.isNotEmpty()) short else rawStore
                    if (final.isNotEmpty() && final != title) final else null
                } else null
                val rowCenterY = y + itemRowHeight / 2f

                s.drawTextLine(
                    text = dateText,
                    cx = cx,
                    cy = rowCenterY,
                    kind = PosterFontKind.MONO_MEDIUM,
                    sizePt = 10f,
                    colorArgb = dimColor,
                )

                val trailWidth = s.measureTextWidth(trailRemark, trailFont, trailFontSizePt)
                // The date column is a fixed 37pt, so titles line up whatever the date width.
                val mealTextX = cx + 37f
                // The title and store share the space from `mealTextX` to the right edge, minus
                // the trailing remark and a 15pt gap, and never less than 40pt. With a 30pt
                // remark: 22 + 296 − 30 − 15 − 59 = 214pt.
                val mealTextMaxWidth = max(40f, cx + contentWidth - trailWidth - 15f - mealTextX)
                // With a store present, the title may use only 68% of the shared width: 214 × 0.68
                // ≈ 145.5pt.
                val titleMaxWidth = if (storeText != null) min(0.68f * mealTextMaxWidth, mealTextMaxWidth) else mealTextMaxWidth

                // The drawn title width, capped at its limit, decides where the store text starts.
                val titleWidth = min(titleMaxWidth, s.measureTextWidth(title, PosterFontKind.SANS_SEMIBOLD, itemTitleSizePt))
                s.drawTextLine(
                    text = title,
                    cx = mealTextX,
                    cy = rowCenterY,
                    kind = PosterFontKind.SANS_SEMIBOLD,
                    sizePt = itemTitleSizePt,
                    colorArgb = textColor,
                    maxWidth = titleMaxWidth,
                    minScale = 1f,
                )

                // Tracks the right end of the text drawn so far, so the dotted leader begins after
                // whichever text came last.
                var storeRightX = mealTextX + titleWidth
                if (storeText != null) {
                    val spacing = 5f
                    val availableStoreWidth = mealTextMaxWidth - titleWidth - spacing
                    // The store is drawn only when at least 22pt remain after the title and a 5pt
                    // gap. Narrower space would show too few characters.
                    if (availableStoreWidth >= 22f) {
                        val storeFontSizePt = 10f
                        val storeTextWidth = min(availableStoreWidth, s.measureTextWidth(storeText, PosterFontKind.SANS_REGULAR, storeFontSizePt))
                        s.drawTextLine(
                            text = storeText,
                            cx = storeRightX + spacing,
                            cy = rowCenterY + 0.5f,
                            kind = PosterFontKind.SANS_REGULAR,
                            sizePt = storeFontSizePt,
                            colorArgb = dimColor,
                            maxWidth = availableStoreWidth,
                            minScale = 1f,
                        )
                        storeRightX += storeTextWidth + spacing
                    }
                }

                // 虚点连接线
                val leaderMinX = storeRightX + 5f
                // The leader runs from 5pt after the text to 5pt before the remark. It is skipped
                // when that span is under 6pt.
                val leaderMaxX = cx + contentWidth - trailWidth - 5f
                if (leaderMaxX - leaderMinX >= 6f) {
                    val leaderY = rowCenterY + 2.5f
                    // Short dashes (1.2pt on, 2.6pt off) at 45% alpha draw the dotted leader.
                    s.drawLine(
                        leaderMinX,
                        leaderY,
                        leaderMaxX,
                        leaderY,
                        SharePalette.withAlpha(faintColor, 0.45f),
                        0.6f,
                        floatArrayOf(1.2f, 2.6f),
                        true,
                    )
                }

                // The remark is right-aligned at the content's right edge, giving a column like
                // prices on a receipt.
                s.drawTextLine(
                    text = trailRemark,
                    cx = contentWidth + cx,
                    cy = rowCenterY,
                    kind = trailFont,
                    sizePt = trailFontSizePt,
                    colorArgb = dimColor,
                    alignment = PosterTextAlign.RIGHT,
                )

                // No spacing is added after the last row, so the 14pt that follows sets the gap to
                // the photos.
                y += itemRowHeight + if (idx < monthEntries.size - 1) itemSpacing else 0f
            }
            y += 14f
        }

        // 有图记录的小贴纸行：抠图优先，最多 4 张
        val photoCandidates = monthEntries.mapNotNull { entry ->
            model.resolvedDishVisual(entry)?.let { entry to it }
        }
        // Keeps every cutout before every plain photo, preserving entry order within each group,
        // then takes the first four.
        val shownPhotos = photoCandidates.filter { it.second.isCutout }
            .plus(photoCandidates.filter { !it.second.isCutout })
            .take(4)
        if (shownPhotos.isNotEmpty()) {
            val photoY = y + 2f
            val polaroidSpacing = 6f
            val totalWidth = contentWidth
            // The photo row's width is split evenly: four photos get (296 − 18) / 4 = 69.5pt each,
            // and a single photo gets the full 296pt.
            val polaroidWidth = (totalWidth - polaroidSpacing * (shownPhotos.size - 1)) / shownPhotos.size
            val photoH = 48f
            val photoAreaCenterY = photoY + photoH / 2f

            shownPhotos.forEachIndexed { idx, (entry, photo) ->
                val left = cx + idx * (polaroidWidth + polaroidSpacing)
                val px = left + polaroidWidth / 2f
                val py = photoAreaCenterY
                val seed = model.stableSeed(entry, idx)
                val tiltDegrees = model.tiltAngle(seed, 3f)
                val half = 22f

                s.save()
                s.translate(px, py)
                if (tiltDegrees != 0f) s.rotate(tiltDegrees)
                // A cutout gets up to 66pt of width by 48pt of height. A plain photo gets a fixed
                // 44pt square (half = 22) inside a shadowed tile with an outline.
                if (photo.isCutout) {
                    s.drawCutoutSticker(
                        photo.image,
                        0f,
                        0f,
                        min(66f, polaroidWidth - 2f),
                        photoH,
                        2f,
                        stickerBorderColor,
                        SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.28f else 0.13f),
                    )
                } else {
                    s.drawRoundRect(
                        left = -half,
                        top = -half,
                        right = half,
                        bottom = half,
                        cornerRadiusPt = 8f,
                        fillColor = stickerBorderColor,
                        shadowElevationPt = 3f,
                        shadowOffsetXPt = 1.5f,
                        shadowColor = SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.26f else 0.12f),
                    )
                    s.drawImageCropped(
                        photo.image,
                        -half,
                        -half,
                        half,
                        half,
                        cornerRadius = 8f,
                    )
                    // 白描边
                    s.strokeRoundRect(
                        -half,
                        -half,
                        half,
                        half,
                        cornerRadius = 8f,
                        colorArgb = stickerBorderColor,
                        strokeWidthPt = 1.5f,
                    )
                }
                s.restore()
            }
            // The cursor moves a fixed 64pt from the photo row top: a 48pt image area plus
            // spacing. It does not depend on the images drawn.
            y = photoY + 64f
        }

        // 信息区装饰分隔双线
        s.drawLine(cx, y + 0.3f, cx + contentWidth, y + 0.3f, ruleColor, 0.6f)
        // The second line sits 2.6pt below the first, making a double rule before the stats block.
        s.drawLine(cx, y + 2.9f, cx + contentWidth, y + 2.9f, ruleColor, 0.6f)
        y += 13.2f

        // 状态栏：上行 活跃天数 / 总餐数；下行 去过的地方 / 茶咖杯数；最右印章。
        val statsLineHeight = s.textLineHeight(PosterFontKind.SANS_SEMIBOLD, 11f)
        // The stat columns are 139pt wide with an 18pt gap: 139 + 18 + 139 = 296, the full content
        // width.
        val statWidth = 139f

        // Draws a key on the left and a value right-aligned 139pt further on. The key may shrink
        // to 0.75 scale and may use the column width minus the value width minus 4pt, never below
        // 28pt. A 30pt value leaves the key 105pt.
        fun drawStatPair(
            centerX: Float,
            centerY: Float,
            key: String,
            value: String,
        ) {
            val valueWidth = s.measureTextWidth(value, PosterFontKind.SANS_SEMIBOLD, 11f)
            val reservedValueWidth = 4f + valueWidth
            s.drawTextLine(
                text = key,
                cx = centerX,
                cy = centerY,
                kind = PosterFontKind.SANS_REGULAR,
                sizePt = 11f,
                colorArgb = dimColor,
                maxWidth = max(28f, statWidth - reservedValueWidth),
                minScale = 0.75f,
            )
            s.drawTextLine(
                text = value,
                cx = centerX + statWidth,
                cy = centerY,
                kind = PosterFontKind.SANS_SEMIBOLD,
                sizePt = 11f,
                colorArgb = textColor,
                alignment = PosterTextAlign.RIGHT,
            )
        }

        // 上行：活跃天数 / 总餐数
        val row1CenterY = y + statsLineHeight / 2f
        val daysLabel = model.strings.receiptActiveDaysLabel
        val daysValue = String.format(model.locale, model.strings.daysShortFmt, mealDays)
        // The left column starts at `cx`; the right column starts at `cx + 157` (139 + 18).
        drawStatPair(centerX = cx, centerY = row1CenterY, key = daysLabel, value = daysValue)
        val mealsLabel = model.strings.receiptTotalMealsLabel
        val mealsValue = model.strings.formatMealsCount(totalMeals)
        // The right column of the top row shows total meals, using the same count formatter as the
        // other templates.
        drawStatPair(centerX = cx + statWidth + 18f, centerY = row1CenterY, key = mealsLabel, value = mealsValue)

        // 下行：去过的地方 / 茶咖杯数
        y += statsLineHeight + 5f
        val row2CenterY = y + statsLineHeight / 2f
        val visitedLabel = model.strings.receiptVisitedPlacesLabel
        val visitedValue = String.format(model.locale, model.strings.placesCountFmt, storeCount)
        drawStatPair(centerX = cx, centerY = row2CenterY, key = visitedLabel, value = visitedValue)
        val teaLabel = model.strings.receiptTeaCoffeeLabel
        val teaValue = String.format(model.locale, model.strings.cupsShortFmt, drinkCount)
        drawStatPair(centerX = cx + statWidth + 18f, centerY = row2CenterY, key = teaLabel, value = teaValue)

        // The cursor moves past the second stats row plus 7pt before the stamp row.
        y += statsLineHeight + 7f
        // 印章紧凑矩形：右对齐，rotate -6°，描边 + Bold
        run {
            // The stamp row is a run block, so its local sizes do not leak into the rest of the
            // function.
            val stampText = model.strings.receiptSavoredStamp
            val stampFont = PosterFontKind.SANS_BOLD
            val stampSizePt = 10.5f
            val stampTextWidth = s.measureTextWidth(stampText, stampFont, stampSizePt)
            val stampTextHeight = s.textLineHeight(stampFont, stampSizePt)
            val stampHPad = 7f
            val stampVPad = 2f
            val stampBoxWidth = stampTextWidth + stampHPad * 2f
            val stampBoxHeight = stampTextHeight + stampVPad * 2f
            // The row is tall enough for either a stats line or the stamp box plus 4pt, whichever
            // is larger. This keeps the rotated stamp from touching the footer.
            val rowBoundsHeight = max(statsLineHeight, stampBoxHeight + 4f)
            val rowCenterY = y + rowBoundsHeight / 2f

            // 左侧：最常去商户，例如 "麦当劳 ×6"
            if (topStore != null && topStore.second >= 2) {
                // The top store shows only with at least two visits, so a single visit is not
                // presented as a regular.
                val leftLabel = model.strings.receiptTopRegularLabel
                val leftLabelSizePt = 11f
                val leftLabelWidth = s.measureTextWidth(leftLabel, PosterFontKind.SANS_REGULAR, leftLabelSizePt)
                s.drawTextLine(
                    text = leftLabel,
                    cx = cx,
                    cy = rowCenterY,
                    kind = PosterFontKind.SANS_REGULAR,
                    sizePt = leftLabelSizePt,
                    colorArgb = dimColor,
                )
                val storeLabel = "${topStore.first} ×${topStore.second}"
                val storeGap = 6f
                val reserveStampWidth = stampBoxWidth + 10f
                // The store label's width leaves room for the stamp box plus 10pt, so it does not
                // run under the stamp. It never drops below 40pt.
                val storeMaxWidth = max(40f, contentWidth - leftLabelWidth - storeGap - reserveStampWidth)
                s.drawTextLine(
                    text = storeLabel,
                    cx = cx + leftLabelWidth + storeGap,
                    cy = rowCenterY,
                    kind = PosterFontKind.SANS_SEMIBOLD,
                    sizePt = 11f,
                    colorArgb = textColor,
                    maxWidth = storeMaxWidth,
                    minScale = 0.75f,
                )
            }

            // 右对齐印章：rotate(-6°) + 描边 + 同色文字
            val stampCenterX = cx + contentWidth - stampBoxWidth / 2f
            // The stamp is centred so that its unrotated box ends at the content's right edge. The
            // −6° rotation can push its corners slightly past that edge.
            val stampColor = stampInk
            s.save()
            s.translate(stampCenterX, rowCenterY)
            // The rotation happens about the stamp centre, after the translate, so the box and its
            // text turn together.
            s.rotate(-6f)
            s.strokeRoundRect(
                left = -stampBoxWidth / 2f,
                top = -stampBoxHeight / 2f,
                right = stampBoxWidth / 2f,
                bottom = stampBoxHeight / 2f,
                cornerRadius = 4f,
                colorArgb = stampColor,
                strokeWidthPt = 1.4f,
            )
            s.drawTextLine(
                text = stampText,
                cx = 0f,
                cy = 0f,
                kind = PosterFontKind.SANS_BOLD,
                sizePt = 10.5f,
                colorArgb = stampColor,
                alignment = PosterTextAlign.CENTER,
            )
            s.restore()
            y += rowBoundsHeight + 18f
        }

        val footerTopY = y
        // Footer handling matches the other templates: drawn when a real card height exists,
        // measured otherwise.
        val footerH = if (cardHeightPt > 0f) {
            drawPosterBrandFooter(s, model, MONTHLY_H_PAD, MONTHLY_H_PAD + MONTHLY_CONTENT_W, footerTopY)
        } else {
            footerHeight(s, model)
        }
        y += footerH + 20f

        return y
    }

    /**
     * Magazine Bento 的格子顺序由 [CollectionPosterLogic.orderMagazineBentoIDs] 决定（最多 10 格），
     * 这里只按 id 找回 entry。
     */
    private fun orderedBentoEntries(
        entries: List<EntryWithPhotos>,
        model: CollectionPosterRenderRequest,
    ): List<EntryWithPhotos> {
        // Zero or one entry needs no ordering and is returned as it is.
        if (entries.size < 2) return entries
        // Maps ids back to entries after ordering. With duplicate ids, `associateBy` keeps the
        // last entry for each id.
        val byId = entries.associateBy { it.entry.id }
        // Turns each entry into a candidate with photo, cutout, drink and image-size facts.
        // Entries without a visual report size 0×0.
        val candidates = entries.map { entry ->
            val photo = model.resolvedDishVisual(entry)
            CollectionPosterLogic.BentoCandidate(
                id = entry.entry.id,
                datetimeMillis = entry.entry.datetime,
                hasPhoto = photo != null,
                isCutout = photo?.isCutout ?: entry.visiblePhotos.any { it.isCutout },
                isDrink = CollectionPosterMonthlyPayload.isPureDrink(entry),
                imageWidth = photo?.image?.width ?: 0,
                imageHeight = photo?.image?.height ?: 0,
            )
        }
        // The ordering is limited to 10 ids, the number of circled labels available.
        val orderedIds = CollectionPosterLogic.orderMagazineBentoIDs(candidates, 10)
        // Ids missing from the lookup are dropped, so the result can be shorter than the candidate
        // list.
        return orderedIds.mapNotNull { byId[it] }
    }

    private fun drawBentoCell(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        entry: EntryWithPhotos,
        label: String,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        corner: Float,
        stickerInset: Float,
        stickerWhiteWidth: Float,
        badgeInset: Float,
        cellFill: Int,
        overlayColor: Int,
        textColor: Int,
        dimColor: Int,
        stickerBorderColor: Int,
    ) {
        // Fills one bento cell. A cutout is clipped to the rounded cell over a fill colour and
        // inset as a sticker. A plain photo is cropped to fill the whole cell. A missing photo
        // gets a fill and an icon sized to 26% of the shorter side. A circled-number badge then
        // goes in the bottom-left corner.
        val dish = model.resolvedDishVisual(entry)
        val right = left + width
        val bottom = top + height
        val centerX = left + width / 2f
        val centerY = top + height / 2f
        if (dish != null) {
            if (dish.isCutout) {
                s.save()
                // The clip keeps the sticker's shadow and outline inside the rounded cell.
                // `restore` removes the clip before the badge is drawn.
                s.clipRoundRect(left, top, right, bottom, corner)
                s.drawRoundRect(left, top, right, bottom, corner, fillColor = cellFill)
                // The sticker box is the cell minus the inset on each side, floored at 16pt, so
                // tiny cells still show something.
                s.drawCutoutSticker(
                    dish.image,
                    centerX,
                    centerY,
                    max(16f, width - stickerInset * 2f),
                    max(16f, height - stickerInset * 2f),
                    stickerWhiteWidth,
                    stickerBorderColor,
                    SharePalette.withAlpha(0xFF000000.toInt(), if (model.isNight) 0.30f else 0.14f),
                )
                s.restore()
            } else {
                s.drawImageCropped(dish.image, left, top, right, bottom, cornerRadius = corner)
            }
        } else {
            s.drawRoundRect(left, top, right, bottom, corner, fillColor = cellFill)
            s.drawForkKnifeIcon(centerX, centerY, min(width, height) * 0.26f, dimColor)
        }
        // 左下角序号徽章（半透明纸面底 + 序号）
        val badgeRadius = 8f
        // The badge centre is its 8pt radius in from the inset lines, so the circle touches them.
        // For a bottom-row cell with a 4.5pt inset, the centre sits 12.5pt from the left and
        // bottom edges.
        val badgeCx = left + badgeInset + 8f
        val badgeCy = bottom - badgeInset - 8f
        // The badge backing is the paper colour at high alpha (80% night, 86% day), so the number
        // stays readable over photos.
        s.drawCircle(badgeCx, badgeCy, badgeRadius, SharePalette.withAlpha(overlayColor, if (model.isNight) 0.8f else 0.86f))
        s.drawTextLine(
            text = label,
            cx = badgeCx,
            cy = badgeCy,
            kind = PosterFontKind.SANS_SEMIBOLD,
            sizePt = 9.5f,
            colorArgb = textColor,
            alignment = PosterTextAlign.CENTER,
        )
    }

    private fun drawMonthlyMagazineBento(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        cardHeightPt: Float,
    ): Float {
        // Lays out a magazine bento. The header has the month title and a stats subtitle. Below it
        // comes a hero row, then up to eight small tiles in four columns. A flowing legend pairs
        // each circled number with its meal name, and the footer closes the poster.
        val monthly = model.monthly
        val selectedMonth = monthly?.yearMonth ?: YearMonth.now(model.zoneId)
        // Asks for entries with limit 10 and reorders them with `orderedBentoEntries`. The first
        // entry becomes the hero, the second the side tile.
        val displayed = orderedBentoEntries(
            entries = monthly?.entriesForTemplate(10).orEmpty(),
            model = model,
        )
        val isNight = model.isNight
        val textColor = if (isNight) 0xFFF4ECE1.toInt() else 0xFF2B2118.toInt()
        val dimColor = if (isNight) 0xFF9E8F80.toInt() else 0xFF7D6D5D.toInt()
        val faintColor = if (isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()
        val cellBackground = if (isNight) 0xFF27211C.toInt() else 0xFFF2E7D3.toInt()
        val compactTileFill = if (isNight) 0xFF241E1A.toInt() else 0xFFEFE4CE.toInt()
        val accentColor = if (isNight) 0xFFE57A3C.toInt() else 0xFFD96B2B.toInt()
        val paperColor = if (isNight) 0xFF1C1815.toInt() else 0xFFFAF3E6.toInt()
        val stickerBorderColor = if (isNight) 0xFFF0E9DA.toInt() else 0xFFFFFDF8.toInt()

        val cx = MONTHLY_H_PAD
        val contentWidth = MONTHLY_CONTENT_W
        val y0 = MONTHLY_TOP_PAD

        // 标题：左侧年月；右侧餐数 · 天数 · 城市
        val monthLabel = localizedYearMonth(selectedMonth, model.locale)
        // Without a payload, the meal count falls back to the number of tiles shown.
        val totalMeals = monthly?.totalMeals ?: displayed.size
        val mealDays = monthly?.allMealDaysCount(model.zoneId) ?: 0
        val cityLabel = monthly?.cityLabel
        val title = monthLabel
        // The subtitle joins meals, days and an optional city with ` · `.
        val subt = buildList {
            add(model.strings.formatMealsCount(totalMeals))
            add(String.format(model.locale, model.strings.daysShortFmt, mealDays))
            if (!cityLabel.isNullOrEmpty()) add(cityLabel)
        }.joinToString(" · ")
        // The subtitle is capped at 168pt, and the title may use the rest minus 8pt, never below
        // 72pt.
        val subWidth = min(168f, s.measureTextWidth(subt, PosterFontKind.SANS_REGULAR, 11f))
        val titleLineHeight = s.textLineHeight(PosterFontKind.SHIKE, 24f)
        s.drawTextLine(
            text = title,
            cx = cx,
            cy = y0 + titleLineHeight / 2f,
            kind = PosterFontKind.SHIKE,
            sizePt = 24f,
            colorArgb = textColor,
            maxWidth = max(72f, contentWidth - subWidth - 8f),
            minScale = 0.75f,
        )
        s.drawTextLine(
            text = subt,
            cx = cx + contentWidth,
            cy = y0 + titleLineHeight / 2f + 2f,
            kind = PosterFontKind.SANS_REGULAR,
            sizePt = 11f,
            colorArgb = dimColor,
            maxWidth = 168f,
            alignment = PosterTextAlign.RIGHT,
            minScale = 0.78f,
        )
        var y = y0 + titleLineHeight + 14f

        // Bento：首行主图 + 侧图（带 ① ② 序号），其后最多 8 格的 4 列小格
        val heroHeight = 156f
        // An 8pt gap separates the hero from the side tile, the tile rows from each other and the
        // tile columns.
        val gap = 8f

        if (displayed.isNotEmpty()) {
            // A single entry becomes one full-width hero. Two or more split the top row.
            if (displayed.size == 1) {
                drawBentoCell(
                    s,
                    model,
                    displayed[0],
                    circledNumerals[0],
                    cx,
                    y,
                    contentWidth,
                    heroHeight,
                    13f,
                    stickerInset = 10f,
                    stickerWhiteWidth = 2.4f,
                    badgeInset = 7f,
                    cellFill = cellBackground,
                    overlayColor = paperColor,
                    textColor = textColor,
                    dimColor = faintColor,
                    stickerBorderColor = stickerBorderColor,
                )
                y += heroHeight
            } else {
                // The hero is 186pt wide and the side tile gets 296 − 186 − 8 = 102pt.
                val heroW = 186f
                val sideW = contentWidth - heroW - gap
                drawBentoCell(
                    s,
                    model,
                    displayed[0],
                    circledNumerals[0],
                    cx,
                    y,
                    heroW,
                    heroHeight,
                    13f,
                    stickerInset = 10f,
                    stickerWhiteWidth = 2.4f,
                    badgeInset = 7f,
                    cellFill = cellBackground,
                    overlayColor = paperColor,
                    textColor = textColor,
                    dimColor = faintColor,
                    stickerBorderColor = stickerBorderColor,
                )
                drawBentoCell(
                    s,
                    model,
                    displayed[1],
                    circledNumerals[1],
                    cx + heroW + gap,
                    y,
                    sideW,
                    heroHeight,
                    13f,
                    stickerInset = 9f,
                    stickerWhiteWidth = 2.2f,
                    badgeInset = 7f,
                    cellFill = compactTileFill,
                    overlayColor = paperColor,
                    textColor = textColor,
                    dimColor = faintColor,
                    stickerBorderColor = stickerBorderColor,
                )
                y += heroHeight
            }

            // The third and later entries go into the small-tile grid, below an extra gap.
            if (displayed.size > 2) {
                y += gap
                // Drops the two top-row entries and takes at most 8, matching the 4×2 grid.
                val tail = displayed.drop(2).take(8)
                val cols = 4
                // Four columns with three 8pt gaps: (296 − 24) / 4 = 68pt, the same as the fixed
                // 68pt cell height, so the tiles are square.
                val cellSize = (contentWidth - gap * (cols - 1)) / cols
                val bottomCellHeight = 68f
                // This is ceiling division: 8 tiles give 2 rows, 3 tiles give 1.
                val tailRows = (tail.size + cols - 1) / cols
                tail.forEachIndexed { idx, entry ->
                    val col = idx % cols
                    val row = idx / cols
                    val cellX = cx + col * (cellSize + gap)
                    val cellY = y + row * (bottomCellHeight + gap)
                    // Numbering continues after the two top-row tiles, so the first small tile
                    // shows ③.
                    val number = circledNumerals[(idx + 2) % circledNumerals.size]
                    drawBentoCell(
                        s,
                        model,
                        entry,
                        number,
                        cellX,
                        cellY,
                        cellSize,
                        bottomCellHeight,
                        10f,
                        stickerInset = 6f,
                        stickerWhiteWidth = 1.8f,
                        badgeInset = 4.5f,
                        cellFill = cellBackground,
                        overlayColor = paperColor,
                        textColor = textColor,
                        dimColor = faintColor,
                        stickerBorderColor = stickerBorderColor,
                    )
                }
                // Adds the small-grid rows and the gaps between them.
                y += tailRows * bottomCellHeight + (tailRows - 1).coerceAtLeast(0) * gap
            }

            // 图例：`①餐名 ②餐名 ...` 流式排版，超出行宽自动换行
            y += 10f
            // The legend starts 10pt below the tiles and wraps items onto new lines when they
            // would overflow.
            val legFontSize = 10f
            val legSpacing = 10f
            val legLineSpacing = 3f
            val legFont = PosterFontKind.SANS_REGULAR
            val legAccentFont = PosterFontKind.SANS_SEMIBOLD
            val legLineHeight = s.textLineHeight(legFont, legFontSize)
            var penX = cx
            val rowWidth = contentWidth

            for ((idx, entry) in displayed.withIndex()) {
                val numberTxt = circledNumerals[idx % circledNumerals.size]
                val nameTxt = entry.displayTitle(model.strings.fallbackMealTitle)
                val numberWidth = s.measureTextWidth(numberTxt, legAccentFont, legFontSize)
                // Each legend item is limited to 142pt in total, so roughly two fit on a 296pt
                // line.
                val maxNameWidth = 142f - numberWidth - 2f
                val nameWidth = min(maxNameWidth, s.measureTextWidth(nameTxt, legFont, legFontSize))
                // The item width is the number plus a 2pt gap plus the capped name, never more
                // than a full row.
                val itemWidth = min(rowWidth, numberWidth + 2f + nameWidth)

                // Wraps only when the pen is past the row start and the item would end beyond the
                // right edge (with 0.5pt tolerance). The first item on a row never wraps.
                val exceedsRow = penX > cx && penX + itemWidth > cx + rowWidth + 0.5f
                if (exceedsRow) {
                    penX = cx
                    y += legLineHeight + legLineSpacing
                }
                val legCenterY = y + legLineHeight / 2f
                s.drawTextLine(
                    text = numberTxt,
                    cx = penX,
                    cy = legCenterY,
                    kind = legAccentFont,
                    sizePt = legFontSize,
                    colorArgb = accentColor,
                )
                s.drawTextLine(
                    text = nameTxt,
                    cx = penX + numberWidth + 2f,
                    cy = legCenterY,
                    kind = legFont,
                    sizePt = legFontSize,
                    colorArgb = dimColor,
                    maxWidth = maxNameWidth,
                    minScale = 1f,
                )
                // Moves the pen past the item plus 10pt of spacing.
                penX += itemWidth + legSpacing
            }
            // Counts the last legend line, which the loop's wrap step never added.
            y += legLineHeight
        }

        // The footer starts 18pt below the content. With no entries this is 18pt below the header.
        val footerTopY = y + 18f
        val footerH = if (cardHeightPt > 0f) {
            drawPosterBrandFooter(s, model, cx, cx + contentWidth, footerTopY)
        } else {
            footerHeight(s, model)
        }
        y = footerTopY + footerH + 20f

        return y
    }

    private fun drawMonthlyContactSheet(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        cardHeightPt: Float,
    ): Float {
        // Lays out a contact sheet. A small accent stamp line comes first, then the month title
        // with an optional city/store subtitle. Below are a three-column grid of square thumbnails
        // and a one-line summary of metrics, then the footer.
        val monthly = model.monthly
        val selectedMonth = monthly?.yearMonth ?: YearMonth.now(model.zoneId)
        // Asks for entries with limit 12; at three per row that is at most four rows.
        val displayed = monthly?.entriesForTemplate(12).orEmpty()
        val isNight = model.isNight
        val textColor = if (isNight) 0xFFF4ECE1.toInt() else 0xFF2B2118.toInt()
        val dimColor = if (isNight) 0xFF9E8F80.toInt() else 0xFF7D6D5D.toInt()
        val faintColor = if (isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()
        val cellBackground = if (isNight) 0xFF27211C.toInt() else 0xFFF2E7D3.toInt()
        val accentColor = if (isNight) 0xFFE57A3C.toInt() else 0xFFD96B2B.toInt()
        val stickerBorderColor = if (isNight) 0xFFF0E9DA.toInt() else 0xFFFFFDF8.toInt()

        val cx = MONTHLY_H_PAD
        val contentWidth = MONTHLY_CONTENT_W
        val y0 = MONTHLY_TOP_PAD

        val stats = monthly
        val totalMeals = stats?.totalMeals ?: displayed.size
        val mealDays = stats?.allMealDaysCount(model.zoneId) ?: 0
        val storeCount = stats?.storeCount ?: 0
        val cityLabel = stats?.cityLabel
        val topStore = stats?.topStore()
        val title = localizedYearMonth(selectedMonth, model.locale)
        // The stamp reads like `yyyy.MM · N meals`. It uses a monospaced bold font with letter
        // spacing and shrinks to 0.8 scale when needed.
        val stampText = "${yearMonthTag(selectedMonth)} · ${model.strings.formatMealsCount(totalMeals)}"
        val stampLineHeight = s.textLineHeight(PosterFontKind.MONO_BOLD, 9.5f)
        s.drawTextLine(stampText, cx, y0 + stampLineHeight / 2f, PosterFontKind.MONO_BOLD, 9.5f, accentColor, letterSpacingEm = 1.4f, maxWidth = contentWidth, minScale = 0.8f)
        var y = y0 + stampLineHeight + 3f
        // The subtitle parts are the city and a positive store count. Both can be missing.
        val subParts = buildList {
            if (!cityLabel.isNullOrEmpty()) add(cityLabel)
            if (storeCount > 0) add(String.format(model.locale, model.strings.storesShortFmt, storeCount))
        }
        val subt = subParts.joinToString(" · ")
        val titleLineHeight = s.textLineHeight(PosterFontKind.SHIKE, 24f)
        // An empty subtitle takes no width, so the title may use 296 − 8 = 288pt, and the subtitle
        // draw is skipped.
        val subWidth = if (subt.isEmpty()) 0f else min(136f, s.measureTextWidth(subt, PosterFontKind.SANS_REGULAR, 11f))
        s.drawTextLine(
            text = title,
            cx = cx,
            cy = y + titleLineHeight / 2f,
            kind = PosterFontKind.SHIKE,
            sizePt = 24f,
            colorArgb = textColor,
            maxWidth = max(80f, contentWidth - subWidth - 8f),
            minScale = 0.75f,
        )
        if (subt.isNotEmpty()) {
            s.drawTextLine(
                text = subt,
                cx = cx + contentWidth,
                cy = y + titleLineHeight / 2f + 3f,
                kind = PosterFontKind.SANS_REGULAR,
                sizePt = 11f,
                colorArgb = dimColor,
                maxWidth = 136f,
                alignment = PosterTextAlign.RIGHT,
                minScale = 0.78f,
            )
        }
        y = y + titleLineHeight + 14f

        if (displayed.isNotEmpty()) {
            // Three columns with 6pt gaps: (296 − 12) / 3 ≈ 94.7pt square cells.
            val columns = 3
            val gapX = 6f
            val gapY = 6f
            val cellSize = (contentWidth - gapX * (columns - 1)) / columns
            // This is ceiling division: 12 entries give 4 rows and 7 give 3.
            val rows = (displayed.size + columns - 1) / columns
            displayed.forEachIndexed { idx, entry ->
                val col = idx % columns
                val row = idx / columns
                val cellX = cx + col * (cellSize + gapX)
                val cellY = y + row * (cellSize + gapY)
                val dish = model.resolvedDishVisual(entry)
                val contactCellCenterX = cellX + cellSize / 2f
                val contactCellCenterY = cellY + cellSize / 2f
                val innerInset = 7f
                if (dish != null) {
                    if (dish.isCutout) {
                        s.save()
                        // Cutouts are clipped to the 8pt-radius cell over a fill and inset 7pt per
                        // side as a sticker. Plain photos fill the cell instead.
                        s.clipRoundRect(cellX, cellY, cellX + cellSize, cellY + cellSize, 8f)
                        s.drawRoundRect(cellX, cellY, cellX + cellSize, cellY + cellSize, 8f, fillColor = cellBackground)
                        val contactStickerWhiteWidth = 2f
                        s.drawCutoutSticker(
                            dish.image,
                            contactCellCenterX,
                            contactCellCenterY,
                            cellSize - innerInset * 2f,
                            cellSize - innerInset * 2f,
                            contactStickerWhiteWidth,
                            stickerBorderColor,
                            SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.30f else 0.14f),
                        )
                        s.restore()
                    } else {
                        s.drawImageCropped(
                            dish.image,
                            cellX,
                            cellY,
                            cellX + cellSize,
                            cellY + cellSize,
                            cornerRadius = 8f,
                        )
                    }
                } else {
                    s.drawRoundRect(cellX, cellY, cellX + cellSize, cellY + cellSize, 8f, fillColor = cellBackground)
                    s.drawForkKnifeIcon(
                        contactCellCenterX,
                        contactCellCenterY,
                        20f,
                        faintColor,
                    )
                }
            }
            // With 12 entries: 4 × 94.67 + 3 × 6 + 14 ≈ 410.7pt.
            y += rows * cellSize + (rows - 1).coerceAtLeast(0) * gapY + 14f
        }

        // 页脚指标注释（单行小字）
        val metrics = buildList {
            // The days phrase is always included, so the metrics line is never empty. Visited
            // places need a positive store count; the regular-store phrase needs at least two
            // visits.
            add(String.format(model.locale, model.strings.daysEatingWellFmt, mealDays))
            if (storeCount > 0) add(String.format(model.locale, model.strings.visitedPlacesSentenceFmt, storeCount))
            if (topStore != null && topStore.second >= 2) {
                add(String.format(model.locale, model.strings.regularAtStoreFmt, topStore.first))
            }
        }.joinToString(" · ")
        val metricsLineHeight = s.textLineHeight(PosterFontKind.SANS_REGULAR, 11f)
        s.drawTextLine(
            text = metrics,
            cx = cx,
            cy = y + metricsLineHeight / 2f,
            kind = PosterFontKind.SANS_REGULAR,
            sizePt = 11f,
            colorArgb = dimColor,
            maxWidth = contentWidth,
            minScale = 0.8f,
        )
        // 18pt of space comes after the metrics line, before the footer.
        y += metricsLineHeight + 18f

        val footerTopY = y
        val footerH = if (cardHeightPt > 0f) {
            drawPosterBrandFooter(s, model, cx, cx + contentWidth, footerTopY)
        } else {
            footerHeight(s, model)
        }
        y = footerTopY + footerH + 20f

        return y
    }

    /**
     * 杯贴标本板：最多 6 张杯贴卡片，2 列排布，
     * 每张按 stableSeed 轻微倾斜（±1.5°），结果稳定可复现。
     */
    private fun drawCupSpecimenBoard(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        cardHeightPt: Float,
    ): Float {
        // Lays out the cup specimen board. The header shows a brand or general title with a
        // right-aligned total. Below are up to six cup tiles in two columns, each tilted by its
        // seed, then the footer.
        val wall = model.cupWall
        val isNight = model.isNight
        val textColor = if (isNight) 0xFFF4ECE1.toInt() else 0xFF2B2118.toInt()
        val dimColor = if (isNight) 0xFF9E8F80.toInt() else 0xFF7D6D5D.toInt()

        val stats = wall?.stats
        // Takes six ids before looking them up. An id with no entry shrinks the board; it is not
        // replaced by a later id.
        val specimenIDs = (stats?.specimenIDs ?: emptyList()).take(6)
        val specimens = specimenIDs.mapNotNull { wall?.entriesById?.get(it) }
        // Without stats, the total falls back to the number of tiles shown.
        val totalCups = stats?.totalCups ?: specimens.size

        val brandFilter = wall?.brandFilter
        val boardTitle = if (!brandFilter.isNullOrEmpty()) {
            String.format(model.locale, model.strings.brandCollectionFmt, brandFilter)
        } else {
            model.strings.cupCollectionTitle
        }
        val totalLabel = String.format(model.locale, model.strings.cupTotalCollectedFmt, totalCups)
        // The total is measured first so the title can use the remaining width minus 8pt, never
        // below 80pt.
        val totalLabelWidth = s.measureTextWidth(totalLabel, PosterFontKind.SANS_REGULAR, 11.5f)
        val boardTitleLineHeight = s.textLineHeight(PosterFontKind.SHIKE, 23f)
        s.drawTextLine(
            text = boardTitle,
            cx = H_PAD,
            cy = TOP_PAD + boardTitleLineHeight / 2f,
            kind = PosterFontKind.SHIKE,
            sizePt = 23f,
            colorArgb = textColor,
            maxWidth = max(80f, CONTENT_W - totalLabelWidth - 8f),
            minScale = 0.8f,
        )
        s.drawTextLine(
            text = totalLabel,
            cx = H_PAD + CONTENT_W,
            cy = TOP_PAD + boardTitleLineHeight / 2f + 2f,
            kind = PosterFontKind.SANS_REGULAR,
            sizePt = 11.5f,
            colorArgb = dimColor,
            alignment = PosterTextAlign.RIGHT,
        )
        var y = TOP_PAD + boardTitleLineHeight + 20f

        // 一页最多 6 张：2 列 × 最多 3 行；≤4 张用大卡和大间距，>4 张收紧
        val gapX = 14f
        // Up to four tiles get 114pt height and 14pt row spacing. Five or six tiles tighten to
        // 100pt and 12pt so three rows fit.
        val (betweenRows, tileHeight) = if (specimens.size <= 4) 14f to 114f else 12f to 100f
        // Two columns with a 14pt gap: (288 − 14) / 2 = 137pt per tile.
        val tileWidth = (CONTENT_W - gapX) / 2f
        val maxTilt = 1.5f

        specimens.forEachIndexed { idx, entry ->
            val col = idx % 2
            val row = idx / 2
            val blockCenterX = H_PAD + col * (tileWidth + gapX) + tileWidth / 2f
            // The tilt comes from the entry and index seed, with 1.5 passed as the second argument
            // to `tiltAngle`.
            val seed = model.stableSeed(entry, idx)
            val angle = model.tiltAngle(seed, maxTilt)
            val blockCenterY = y + row * (tileHeight + betweenRows) + tileHeight / 2f
            // The raw sticker image is looked up by entry id. A missing image makes the tile fall
            // back to the drawn card in every style.
            drawCupSpecimenCleanTile(
                s, entry = entry, strings = model.strings, visualStyle = model.cupVisualStyle,
                rawImage = model.cupStickers[entry.entry.id], isNight = isNight, angle = angle,
                cx = blockCenterX,
                cy = blockCenterY,
                width = tileWidth,
                height = tileHeight,
            )
        }
        // This is ceiling division by two: 5 tiles give 3 rows, adding 3 × 100 + 2 × 12 + 20 =
        // 344pt.
        val rows = if (specimens.isEmpty()) 0 else (specimens.size + 1) / 2
        if (rows > 0) {
            y += rows * tileHeight + (rows - 1) * betweenRows + 20f
        }

        val footerTopY = y
        // The footer is drawn or measured as elsewhere, followed by 22pt of bottom margin.
        y += (if (cardHeightPt > 0f) {
            drawPosterBrandFooter(s, model, H_PAD, H_PAD + CONTENT_W, footerTopY)
        } else {
            footerHeight(s, model)
        }) + 22f

        return y
    }

    /**
     * 单张杯贴卡片：原始贴纸样式直接铺贴纸图；
     * 其余样式画纸卡 + 品牌圆点 + 品牌名 + 取餐码大字 + 饮品名。
     */
    private fun drawCupSpecimenCleanTile(
        s: PosterDrawSurface,
        entry: EntryWithPhotos,
        strings: CollectionPosterStrings,
        visualStyle: CupStickerVisualStyle,
        rawImage: PosterImage?,
        isNight: Boolean,
        angle: Float,
        cx: Float,
        cy: Float,
        width: Float,
        height: Float,
    ) {
        // These start as the neutral card colours. They are `var` because the pastel style
        // replaces them with palette colours below.
        var borderColor = if (isNight) 0xFF34291F.toInt() else 0xFFE2D4BC.toInt()
        var fillColor = if (isNight) 0xFF2A221B.toInt() else 0xFFFFFDF9.toInt()
        // Everything below is drawn about the tile centre and rotated by `angle`. The single
        // `restore` at the end must stay paired with this `save`.
        s.save()
        s.translate(cx, cy)
        if (angle != 0f) s.rotate(angle)
        val left = -width / 2f
        val top = -height / 2f
        val right = width / 2f
        val bottom = height / 2f
        // The raw-sticker path runs only when the style asks for it and an image exists. Otherwise
        // the drawn card is used even in raw-sticker style.
        if (visualStyle == CupStickerVisualStyle.RAW_STICKER && rawImage != null) {
            s.drawRoundRect(left = left, top = top, right = right, bottom = bottom, cornerRadiusPt = 12f, fillColor = fillColor)
            // The image is fitted into a box 12pt smaller than the tile, centred at the origin, so
            // the card edge frames it.
            s.drawImageFit(rawImage, 0f, 0f, width - 12f, height - 12f, 7f)
            s.strokeRoundRect(left, top, right, bottom, cornerRadius = 12f, colorArgb = borderColor, strokeWidthPt = 0.7f)
        } else {
            // 只有粉彩纸样式使用按品牌生成的配色
            val neutral = visualStyle != CupStickerVisualStyle.PASTEL_PAPER
            // The palette seed joins the brand, store, title and cover photo name with spaces,
            // skipping nulls.
            val paletteSeed = listOfNotNull(
                entry.entry.pickupBrand,
                entry.entry.store,
                entry.entry.title,
                entry.coverPhoto?.name,
            ).joinToString(" ")
            // The palette is computed for every style but used only when `neutral` is false, that
            // is, for the pastel style.
            val palette = pastelCupPalette(entry.pickupBrandValue, paletteSeed, entry.entry.id.hashCode(), isNight)
            // Only the pastel style swaps in palette paper and border colours. The other styles
            // keep the neutral card.
            if (!neutral) {
                fillColor = palette.paper.toArgbInt()
                borderColor = palette.cardBorder.toArgbInt()
            }
            val inkColor = if (neutral) {
                if (isNight) 0xFFF4ECE1.toInt() else 0xFF2B2118.toInt()
            } else {
                palette.ink.toArgbInt()
            }
            val dimColor = if (neutral) {
                if (isNight) 0xFF9E8F80.toInt() else 0xFF7D6D5D.toInt()
            } else {
                palette.dim.toArgbInt()
            }
            // Uses the stored brand unless it is null or `OTHER`. In that case it detects a brand
            // from the brand, store and title text for the dot colour.
            val badgeBrand = entry.pickupBrandValue?.takeIf { it != PickupBrand.OTHER }
                ?: PickupBrand.detect(entry.entry.pickupBrand, entry.entry.store, entry.entry.title)
            val brandBadgeColor = CupPaperTone.brandBadgeArgb(badgeBrand, isNight)
            s.drawRoundRect(left = left, top = top, right = right, bottom = bottom, cornerRadiusPt = 12f, fillColor = fillColor)
            s.strokeRoundRect(left, top, right, bottom, cornerRadius = 12f, colorArgb = borderColor, strokeWidthPt = 0.7f)

            // Tiles 104pt tall or less (100pt or 98pt) get a 12pt inset; the 114pt tiles get 14pt.
            val inset = if (height <= 104f) 12f else 14f
            val textLeft = left + inset
            val textWidth = right - inset - textLeft
            // `OTHER` yields no brand label, so only a resolved drink name or title can fill the
            // lower text.
            val brandLabel = entry.pickupBrandValue
                ?.takeIf { it != PickupBrand.OTHER }
                ?.let { strings.formatBrandName(it) }
            // The drink label falls back from the resolved name to the brand label and then to an
            // empty string, which hides the lower line.
            val drinkLabel = resolveCupDrinkLabel(entry, brandLabel, strings.fallbackMealTitle) ?: brandLabel ?: ""
            // The brand line prefers the normalized brand name, then the brand label. A blank
            // result skips the dot and the brand text.
            val brandName = CollectionPosterLogic.normalizeBrandName(entry.entry.store, drinkLabel, entry.entry.pickupBrand)
                ?: brandLabel ?: ""
            if (brandName.isNotBlank()) {
                // The brand row sits at the top inset: a 3pt dot at `textLeft + 3` with the text
                // starting 11pt from the left edge.
                val brandCenterY = top + inset + s.textLineHeight(PosterFontKind.SANS_MEDIUM, 10.5f) / 2f
                s.drawCircle(textLeft + 3f, brandCenterY, 3f, brandBadgeColor)
                s.drawTextLine(
                    text = brandName,
                    cx = textLeft + 11f,
                    cy = brandCenterY,
                    kind = PosterFontKind.SANS_MEDIUM,
                    sizePt = 10.5f,
                    colorArgb = dimColor,
                    maxWidth = max(20f, textWidth - 11f),
                    minScale = 0.8f,
                )
            }
            // The pickup code is trimmed and formatted only when it is not blank, so a code of
            // spaces shows nothing.
            val pickupCode = entry.entry.pickupCode?.trim() ?: ""
            val displayCode = if (pickupCode.isBlank()) "" else CollectionPosterLogic.formatCupDisplayCode(pickupCode)
            if (displayCode.isNotBlank()) {
                val labelLineHeight = s.textLineHeight(PosterFontKind.SANS_MEDIUM, 12f)
                val codeLineHeight = s.textLineHeight(PosterFontKind.MONO_BOLD, 22f)
                val halfLabel = labelLineHeight / 2f
                // The lower block is laid out upward from the bottom inset: the drink label line
                // first, then the large code 3pt above it. For a 114pt tile with a 14pt inset, an
                // assumed 16pt label line and a 28pt code line, the label centre is 57 − 14 − 8 =
                // 35 and the code centre is 35 − 8 − 3 − 14 = 10.
                val labelCenterY = bottom - inset - halfLabel
                s.drawTextLine(
                    text = displayCode,
                    cx = textLeft,
                    cy = labelCenterY - halfLabel - 3f - codeLineHeight / 2f,
                    kind = PosterFontKind.MONO_BOLD,
                    sizePt = 22f,
                    colorArgb = inkColor,
                    maxWidth = textWidth,
                    minScale = 0.65f,
                )
                s.drawTextLine(
                    text = drinkLabel,
                    cx = textLeft,
                    cy = labelCenterY,
                    kind = PosterFontKind.SANS_MEDIUM,
                    sizePt = 12f,
                    colorArgb = SharePalette.withAlpha(inkColor, 0.85f),
                    maxWidth = textWidth,
                    minScale = 0.85f,
                )
            } else if (drinkLabel.isNotBlank()) {
                // Without a code, the drink label is drawn larger (15.5pt semibold), 4pt above the
                // bottom inset. If it is also blank, the tile shows only the brand row.
                s.drawTextLine(
                    text = drinkLabel,
                    cx = textLeft,
                    cy = bottom - inset - s.textLineHeight(PosterFontKind.SANS_SEMIBOLD, 15.5f) / 2f - 4f,
                    kind = PosterFontKind.SANS_SEMIBOLD,
                    sizePt = 15.5f,
                    colorArgb = inkColor,
                    maxWidth = textWidth,
                    minScale = 0.78f,
                )
            }
        }
        s.restore()
    }

    private fun drawCupStampMatrix(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        cardHeightPt: Float,
    ): Float {
        // Lays out the cup stamp matrix. A title comes first, then a large counter. With lit
        // numbers, the counter shows the lit count over 1000 plus the total cups, followed by a
        // dot matrix with lit dots highlighted. Otherwise it shows the cup total with a
        // first-to-last month range. Below come up to two sticker tiles or up to four recent-code
        // chips, then the footer.
        val wall = model.cupWall
        val stats = wall?.stats
        val isNight = model.isNight
        val textColor = if (isNight) 0xFFF4ECE1.toInt() else 0xFF2B2118.toInt()
        val dimColor = if (isNight) 0xFF9E8F80.toInt() else 0xFF7D6D5D.toInt()
        val faintColor = if (isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()

        val chipBackground = if (isNight) 0xFF2A221B.toInt() else 0xFFEFE3CC.toInt()
        val accentColor = if (isNight) 0xFFE57A3C.toInt() else 0xFFD96B2B.toInt()

        val y0 = TOP_PAD
        val cx = H_PAD
        var y = y0

        val brandFilter = wall?.brandFilter
        val recordTitle = if (!brandFilter.isNullOrEmpty()) {
            String.format(model.locale, model.strings.brandRecordFmt, brandFilter)
        } else {
            model.strings.cupWallRecordTitle
        }
        // With no stats, every count is 0 and the lit set is empty, which selects the total-cups
        // header and skips the matrix.
        val totalCups = stats?.totalCups ?: 0
        val litCount = stats?.litCount ?: 0
        val litNumbers = stats?.litNumbers ?: emptySet()

        val recordTitleLineHeight = s.textLineHeight(PosterFontKind.SHIKE, 20f)
        s.drawTextLine(
            text = recordTitle,
            cx = cx,
            cy = y + recordTitleLineHeight / 2f,
            kind = PosterFontKind.SHIKE,
            sizePt = 20f,
            colorArgb = textColor,
            maxWidth = CONTENT_W,
            minScale = 0.8f,
        )
        y += recordTitleLineHeight + 4f

        // The header row is one 38pt monospaced line. The smaller labels beside it are placed at
        // fractions of its height.
        val markerLabelHeight = s.textLineHeight(PosterFontKind.MONO_BOLD, 38f)
        val markerBottomY = y + markerLabelHeight / 2f
        if (litCount > 0) {
            // 点亮编号数 "371 / 1000"
            val bigText = String.format(Locale.US, "%03d", litCount)
            // Zero-pads the lit count to three digits: 7 becomes `007`, while 1234 stays `1234`.
            val bigWidth = s.measureTextWidth(bigText, PosterFontKind.MONO_BOLD, 38f)
            s.drawTextLine(
                text = bigText, cx = cx, cy = markerBottomY, kind = PosterFontKind.MONO_BOLD,
                sizePt = 38f, colorArgb = textColor,
            )
            // ` / 1000` starts 6pt after the big number and sits at 62% of the line height, lower
            // than the big number's centre.
            s.drawTextLine(
                text = "/ 1000", cx = cx + bigWidth + 6f, cy = y + markerLabelHeight * 0.62f,
                kind = PosterFontKind.MONO_MEDIUM, sizePt = 13f, colorArgb = faintColor,
            )
            // The total cups label is right-aligned at the content's right edge, slightly lower at
            // 64% of the line height.
            val rightMetaText = String.format(model.locale, model.strings.totalCupsFmt, totalCups)
            s.drawTextLine(
                text = rightMetaText, cx = cx + CONTENT_W, cy = y + markerLabelHeight * 0.64f,
                kind = PosterFontKind.SANS_REGULAR, sizePt = 11.5f, colorArgb = dimColor,
                alignment = PosterTextAlign.RIGHT,
            )
        } else {
            // Without lit numbers, the plain cup total takes the big slot and the cup unit word
            // follows it.
            val cupNumText = "$totalCups"
            val cupNumWidth = s.measureTextWidth(cupNumText, PosterFontKind.MONO_BOLD, 38f)
            s.drawTextLine(
                text = cupNumText, cx = cx, cy = markerBottomY, kind = PosterFontKind.MONO_BOLD,
                sizePt = 38f, colorArgb = textColor,
            )
            s.drawTextLine(
                text = model.strings.unitCup, cx = cx + cupNumWidth + 6f,
                cy = y + markerLabelHeight * 0.62f, kind = PosterFontKind.SANS_REGULAR,
                sizePt = 14f, colorArgb = dimColor,
            )
            // With a brand filter, only entries whose normalized brand equals the filter set the
            // range. The earliest and latest datetimes are formatted as `yyyy.MM` and collapse to
            // one label when both fall in the same month. No matching entries gives null, and
            // nothing is drawn.
            val dateLabel = if (!brandFilter.isNullOrEmpty()) {
                val brandDates = (wall?.entries ?: emptyList())
                    .filter {
                        val brandName = it.pickupBrandValue?.let { pickup -> model.strings.formatBrandName(pickup) }
                        val brandDrinkName = resolveCupDrinkLabel(it, brandName, model.strings.fallbackMealTitle)
                        CollectionPosterLogic.normalizeBrandName(it.entry.store, brandDrinkName, it.entry.pickupBrand) == brandFilter
                    }
                    .map { it.entry.datetime }
                brandDates.minOrNull()?.let { first ->
                    val firstLabel = monthYearTag(first, model.zoneId)
                    // Not null whenever a minimum exists, since both come from the same list. The
                    // `else` branch is a fallback for the type checker.
                    val lastMillis = brandDates.maxOrNull()
                    if (lastMillis != null) {
                        val lastLabel = monthYearTag(lastMillis, model.zoneId)
                        if (firstLabel != lastLabel) "$firstLabel — $lastLabel" else firstLabel
                    } else firstLabel
                }
            } else {
                (wall?.entries ?: emptyList()).minOfOrNull { it.entry.datetime }?.let { first ->
                    val firstLabel = monthYearTag(first, model.zoneId)
                    val lastMillis = (wall?.entries ?: emptyList()).maxOfOrNull { it.entry.datetime }
                    if (lastMillis != null) {
                        val lastLabel = monthYearTag(lastMillis, model.zoneId)
                        if (firstLabel != lastLabel) "$firstLabel — $lastLabel" else firstLabel
                    } else firstLabel
                }
            }
            if (dateLabel != null) {
                s.drawTextLine(
                    text = dateLabel, cx = cx + CONTENT_W, cy = y + markerLabelHeight * 0.64f,
                    kind = PosterFontKind.MONO_MEDIUM, sizePt = 11f, colorArgb = faintColor,
                    alignment = PosterTextAlign.RIGHT,
                )
            }
        }
        // Advances past the header line plus 18pt, in both header variants.
        y += markerLabelHeight + 18f

        if (litCount > 0) {
            // 40×25 点阵，对应 000–999 共 1000 个编号
            val gridS = CollectionPosterLogic.MATRIX_COLUMNS
            // The dot at number n is placed row by row: the row is n divided by the column count
            // and the column is the remainder.
            val gridH = CollectionPosterLogic.MATRIX_ROWS
            val dotRadius = 1.8f
            val dotDiameter = 3.6f
            // The horizontal gap spreads the columns evenly across the 288pt content width, and is
            // never less than 1pt.
            val gapH = max(1f, (CONTENT_W - gridS * dotDiameter) / (gridS - 1))
            // The vertical gap spreads the rows over a 136pt height budget, also at least 1pt.
            val gapV = max(1f, (136f - gridH * dotDiameter) / (gridH - 1))
            val litAccent = accentColor
            val unlitAlpha = if (isNight) 0.16f else 0.18f
            val unlitBase = SharePalette.withAlpha(faintColor, unlitAlpha)
            // Unlit dots are drawn first, skipping lit numbers, so lit dots never sit on top of an
            // unlit one.
            for (n in 0 until CollectionPosterLogic.MATRIX_CAPACITY) {
                if (n in litNumbers) continue
                val row = n / gridS
                val col = n % gridS
                val cxPos = cx + col * (dotDiameter + gapH) + dotRadius
                val cyPos = y + row * (dotDiameter + gapV) + dotRadius
                s.drawCircle(cxPos, cyPos, dotRadius, unlitBase)
            }
            val glowAlpha = 0.24f
            val glowRadius = 3.8f
            val centerRadius = 1.8f
            for (n in litNumbers) {
                // Lit numbers outside the matrix capacity are ignored instead of being drawn past
                // the grid.
                if (n !in 0 until CollectionPosterLogic.MATRIX_CAPACITY) continue
                val row = n / gridS
                val col = n % gridS
                val cxPos = cx + col * (dotDiameter + gapH) + dotRadius
                val cyPos = y + row * (dotDiameter + gapV) + dotRadius
                // Each lit dot is a translucent 3.8pt glow with a solid 1.8pt centre drawn over
                // it.
                s.drawCircle(cxPos, cyPos, glowRadius, SharePalette.withAlpha(litAccent, glowAlpha))
                s.drawCircle(cxPos, cyPos, centerRadius, litAccent)
            }
            // The matrix always takes 154pt (its 136pt budget plus 18pt), whatever its actual dot
            // spacing.
            y += 154f
        }

        // Sticker tiles appear only when `showCupStickers` is on. At most two ids are taken before
        // lookup, so a missing entry leaves a single tile.
        val recentSpecimens = if (model.showCupStickers) {
            (stats?.matrixStickerIDs ?: emptyList())
                .take(2)
                .mapNotNull { wall?.entriesById?.get(it) }
        } else {
            emptyList()
        }
        if (recentSpecimens.isNotEmpty()) {
            val gapX = 12f
            // Two tiles with a 12pt gap: (288 − 12) / 2 = 138pt wide and 98pt tall. That height
            // selects the 12pt inset in the tile drawer.
            val tileWidth = (CONTENT_W - gapX) / 2f
            val tileHeight = 98f
            recentSpecimens.forEachIndexed { idx, entry ->
                val seed = model.stableSeed(entry, idx)
                val angle = model.tiltAngle(seed, 1.5f)
                val blockCenterX = cx + idx * (tileWidth + gapX) + tileWidth / 2f
                val blockCenterY = y + tileHeight / 2f
                drawCupSpecimenCleanTile(
                    s, entry = entry, strings = model.strings, visualStyle = model.cupVisualStyle,
                    rawImage = model.cupStickers[entry.entry.id], isNight = isNight,
                    angle = angle,
                    cx = blockCenterX,
                    cy = blockCenterY,
                    width = tileWidth,
                    height = tileHeight,
                )
            }
            y += tileHeight + 18f
        } else {
            // 最近点亮的取餐码胶囊（等宽字体、浅底）
            val recent = stats?.recentLitCodes ?: emptyList()
            // When no sticker tiles are shown, up to four recent pickup codes are drawn as pill
            // chips on one row.
            if (recent.isNotEmpty()) {
                val items = recent.take(4)
                val chipHeight = s.textLineHeight(PosterFontKind.MONO_SEMIBOLD, 12f) + 10f
                val chipSpacing = 8f
                val chipFontSizePt = 12f
                // 315pt is the content's right edge (26 + 288) plus 1pt.
                val chipRightLimit = 315f
                var rowStartX = cx
                items.forEach { item ->
                    val itemWidth = s.measureTextWidth(item.code, PosterFontKind.MONO_SEMIBOLD, chipFontSizePt) + 20f
                    // A chip that would pass the limit is skipped, but the loop continues, so a
                    // later, shorter code can still fit.
                    if (rowStartX + itemWidth > chipRightLimit) return@forEach
                    // A corner radius of half the height makes the chip a pill. Its fill is the
                    // chip colour at 55% alpha.
                    s.drawRoundRect(
                        left = rowStartX, top = y,
                        right = rowStartX + itemWidth, bottom = y + chipHeight,
                        cornerRadiusPt = chipHeight / 2f,
                        fillColor = SharePalette.withAlpha(chipBackground, 0.55f),
                    )
                    val chipCenterX = rowStartX + itemWidth / 2f
                    val chipCenterY = y + chipHeight / 2f
                    s.drawTextLine(
                        text = item.code, cx = chipCenterX, cy = chipCenterY, kind = PosterFontKind.MONO_SEMIBOLD,
                        sizePt = chipFontSizePt, colorArgb = textColor, alignment = PosterTextAlign.CENTER,
                    )
                    rowStartX += itemWidth + chipSpacing
                }
                // Chips never wrap, so one chip row height plus 18pt is added.
                y += chipHeight + 18f
            }
        }

        // The footer follows at the current cursor, drawn or measured as in the other templates.
        val footerTopY = y
        y += (if (cardHeightPt > 0f) {
            drawPosterBrandFooter(s, model, H_PAD, H_PAD + CONTENT_W, footerTopY)
        } else {
            footerHeight(s, model)
        }) + 22f

        return y
    }

    private fun drawStorePunchCard(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        cardHeightPt: Float,
    ): Float {
        // Lays out a store punch card. The store name sits at the top left and a meal-count phrase
        // at the top right. Below them are an optional timeline of dates and city, then either one
        // large dish or a two-column grid of up to six dishes with captions, then the footer.
        val stamp = model.storeStamp
        val isNight = model.isNight
        val textColor = if (isNight) 0xFFF4ECE1.toInt() else 0xFF2B2118.toInt()
        val dimColor = if (isNight) 0xFF9E8F80.toInt() else 0xFF7D6D5D.toInt()
        val faintColor = if (isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()
        val accentColor = if (isNight) 0xFFE57A3C.toInt() else 0xFFD96B2B.toInt()

        val y0 = TOP_PAD
        val cx = H_PAD

        val storeName = stamp?.storeName ?: ""
        val visitCount = stamp?.visitCount ?: 0
        val firstMillis = stamp?.firstMillis
        val latestMillis = stamp?.latestMillis
        // The timeline shows one `yyyy.MM` label when first and latest fall in the same month, and
        // a range otherwise. It is null when either time is missing.
        val dateLabel = if (firstMillis != null && latestMillis != null) {
            val firstLabel = monthYearTag(firstMillis, model.zoneId)
            val lastLabel = monthYearTag(latestMillis, model.zoneId)
            if (firstLabel != lastLabel) "$firstLabel — $lastLabel" else firstLabel
        } else null
        val cityLabel = stamp?.cityLabel?.trim()?.takeIf { it.isNotEmpty() }
        // Joins only the parts that exist. An empty result skips the timeline line and its 4pt
        // gap.
        val timelineText = listOfNotNull(dateLabel, cityLabel).joinToString(" · ")
        val ateLabel = String.format(model.locale, model.strings.ateMealsHereFmt, visitCount)
        // The right-hand label is measured in the font it is drawn with. The store name's width is
        // then the content width minus it and 8pt, never below 80pt.
        val ateLabelWidth = s.measureTextWidth(ateLabel, PosterFontKind.SHIKE, 14f)
        val ateLabelLineHeight = s.textLineHeight(PosterFontKind.SANS_BOLD, 22f)
        // 左上角：店名；右上角：在此吃过多少餐
        s.drawTextLine(
            text = storeName,
            cx = cx,
            cy = y0 + ateLabelLineHeight / 2f,
            kind = PosterFontKind.SANS_BOLD,
            sizePt = 22f,
            colorArgb = textColor,
            maxWidth = max(80f, CONTENT_W - ateLabelWidth - 8f),
            minScale = 0.8f,
        )
        s.drawTextLine(
            text = ateLabel,
            cx = cx + CONTENT_W,
            cy = y0 + ateLabelLineHeight / 2f + 1.5f,
            kind = PosterFontKind.SHIKE,
            sizePt = 14f,
            colorArgb = accentColor,
            alignment = PosterTextAlign.RIGHT,
        )
        var y = y0 + ateLabelLineHeight
        if (timelineText.isNotEmpty()) {
            y += 4f
            val timelineLineHeight = s.textLineHeight(PosterFontKind.MONO_MEDIUM, 11.5f)
            s.drawTextLine(
                text = timelineText,
                cx = cx,
                cy = y + timelineLineHeight / 2f,
                kind = PosterFontKind.MONO_MEDIUM,
                sizePt = 11.5f,
                colorArgb = faintColor,
                maxWidth = CONTENT_W,
            )
            y += timelineLineHeight
        }
        y += 22f

        // At most six dishes are shown, in the order `topDishes` supplies.
        val dishes = (stamp?.topDishes ?: emptyList()).take(6)
        val dishTitleGap = 7f
        if (dishes.size == 1) {
            // 单道大图居中
            val hero = dishes[0]
            // A single dish is drawn as a 220×190pt hero centred on the content, tilted with 2
            // passed to `tiltAngle`.
            val heroSize = 220f
            val heroHeight = 190f
            val heroCenterX = H_PAD + CONTENT_W / 2f
            // The dish's chosen photo id is passed, so the image matches the aggregated
            // representative instead of the entry's default visual.
            val photo = model.resolvedDishVisual(hero.entry, hero.photoId)
            val heroTilt = model.tiltAngle(model.stableSeed(hero.entry, 0), 2f)
            drawGridDishImage(
                s, photo, isNight,
                cx = heroCenterX, cy = y + heroHeight / 2f,
                cellWidth = heroSize, cellHeight = heroHeight,
                angle = heroTilt,
            )
            val textLineHeight = s.textLineHeight(PosterFontKind.SANS_MEDIUM, 12.5f)
            drawStoreDishCaption(
                s, hero, cx = heroCenterX, cy = y + heroHeight + dishTitleGap + textLineHeight / 2f,
                maxWidth = heroSize, primary = textColor, secondary = dimColor,
                strings = model.strings, locale = model.locale,
            )
            y += heroHeight + dishTitleGap + textLineHeight + 22f
        } else if (dishes.isNotEmpty()) {
            val gapX = 18f
            // Up to four dishes get 124pt tiles with 20pt row gaps. Five or six tighten to 102pt
            // tiles and 16pt gaps.
            val gapY = if (dishes.size <= 4) 20f else 16f
            val columns = 2
            val rows = (dishes.size + columns - 1) / columns
            val tileWidth = (CONTENT_W - gapX) / 2f
            val tileHeight = if (dishes.size <= 4) 124f else 102f
            // Each grid row holds the tile, a 7pt gap and one caption line.
            val cellHeightWithTitle = tileHeight + dishTitleGap + s.textLineHeight(PosterFontKind.SANS_MEDIUM, 12.5f)
            dishes.forEachIndexed { idx, dish ->
                val col = idx % columns
                val row = idx / columns
                val cellCenterX = cx + col * (tileWidth + gapX) + tileWidth / 2f
                val cellTopY = y + row * (cellHeightWithTitle + gapY)
                val photo = model.resolvedDishVisual(dish.entry, dish.photoId)
                val tilt = model.tiltAngle(model.stableSeed(dish.entry, idx), 2f)
                drawGridDishImage(
                    s, photo, isNight,
                    cx = cellCenterX, cy = cellTopY + tileHeight / 2f,
                    cellWidth = tileWidth, cellHeight = tileHeight,
                    angle = tilt,
                )
                val textLineHeight = s.textLineHeight(PosterFontKind.SANS_MEDIUM, 12.5f)
                drawStoreDishCaption(
                    s, dish, cx = cellCenterX, cy = cellTopY + tileHeight + dishTitleGap + textLineHeight / 2f,
                    maxWidth = tileWidth,
                    primary = textColor, secondary = dimColor,
                    strings = model.strings, locale = model.locale,
                )
            }
            // With 5 dishes and an assumed 16pt caption line: 3 rows × (102 + 7 + 16) + 2 × 16 +
            // 22 = 429pt.
            y += rows * cellHeightWithTitle + (rows - 1).coerceAtLeast(0) * gapY + 22f
        }

        val footerTopY = y
        y += (if (cardHeightPt > 0f) {
            drawPosterBrandFooter(s, model, H_PAD, H_PAD + CONTENT_W, footerTopY)
        } else {
            footerHeight(s, model)
        }) + 22f

        return y
    }

    /** 贴图下方的菜名；吃过多次的菜名后接 " · 次数"。 */
    private fun drawStoreDishCaption(
        s: PosterDrawSurface,
        dish: StoreDishDigest,
        cx: Float,
        cy: Float,
        maxWidth: Float,
        primary: Int,
        secondary: Int,
        strings: CollectionPosterStrings,
        locale: Locale,
    ) {
        // Dishes eaten twice or more get a name followed by ` · count`, with the pair centred as
        // one block. Otherwise the name alone is centred. The name may use the space left after
        // the count text, never under 36pt, and may shrink to 0.82 scale.
        if (dish.count >= 2) {
            val countText = String.format(locale, strings.timesCompactFmt, dish.count)
            val separatorText = " · $countText"
            val separatorSizePt = 12.5f
            val separatorFont = PosterFontKind.SANS_MEDIUM
            val separatorWidth = s.measureTextWidth(separatorText, separatorFont, separatorSizePt)
            val nameMaxWidth = max(36f, maxWidth - separatorWidth)
            // The drawn name width, capped at its limit, is what positions the count text right
            // after it.
            val nameWidth = min(nameMaxWidth, s.measureTextWidth(dish.name, PosterFontKind.SANS_MEDIUM, 12.5f))
            val combinedWidth = nameWidth + separatorWidth
            // The block starts half its combined width left of centre, so the name and count are
            // centred together.
            val startX = cx - combinedWidth / 2f
            s.drawTextLine(
                text = dish.name, cx = startX, cy = cy,
                kind = PosterFontKind.SANS_MEDIUM, sizePt = 12.5f, colorArgb = primary,
                maxWidth = nameMaxWidth, minScale = 0.82f,
            )
            s.drawTextLine(
                text = separatorText, cx = startX + nameWidth, cy = cy,
                kind = separatorFont, sizePt = separatorSizePt, colorArgb = secondary,
            )
        } else {
            s.drawTextLine(
                text = dish.name, cx = cx, cy = cy,
                kind = PosterFontKind.SANS_MEDIUM, sizePt = 12.5f, colorArgb = primary,
                maxWidth = maxWidth, minScale = 0.82f,
                alignment = PosterTextAlign.CENTER,
            )
        }
    }

    private fun drawStoreMenuBoard(
        s: PosterDrawSurface,
        model: CollectionPosterRenderRequest,
        cardHeightPt: Float,
    ): Float {
        // Lays out a store menu board. The store name is on the left with the total meals on the
        // right, above a rule. Below are up to six rows, each with a 52pt thumbnail, the dish
        // name, optional recent dates and a right-aligned `×count`, then the footer.
        val stamp = model.storeStamp
        val isNight = model.isNight
        val textColor = if (isNight) 0xFFF4ECE1.toInt() else 0xFF2B2118.toInt()
        val dimColor = if (isNight) 0xFF9E8F80.toInt() else 0xFF7D6D5D.toInt()
        val faintColor = if (isNight) 0xFF6E6154.toInt() else 0xFFB1A488.toInt()
        val ruleColor = if (isNight) 0xFF34291F.toInt() else 0xFFE2D4BC.toInt()
        val accentColor = if (isNight) 0xFFE57A3C.toInt() else 0xFFD96B2B.toInt()

        val y0 = TOP_PAD
        val cx = H_PAD

        // 店名（大字）靠左；总餐数靠右
        val storeName = stamp?.storeName ?: ""
        val visitCount = stamp?.visitCount ?: 0
        // The right-hand label uses the store's visit count as its meal total.
        val visitCountText = String.format(model.locale, model.strings.totalMealsFmt, visitCount)
        val visitCountWidth = s.measureTextWidth(visitCountText, PosterFontKind.SANS_REGULAR, 12f)
        val titleLineHeight = s.textLineHeight(PosterFontKind.SANS_BOLD, 21f)
        s.drawTextLine(
            text = storeName,
            cx = cx,
            cy = y0 + titleLineHeight / 2f,
            kind = PosterFontKind.SANS_BOLD,
            sizePt = 21f,
            colorArgb = textColor,
            maxWidth = max(70f, CONTENT_W - visitCountWidth - 8f),
            minScale = 0.76f,
        )
        val visitCountX = cx + CONTENT_W
        val visitCountY = y0 + titleLineHeight / 2f + 1.5f
        s.drawTextLine(
            text = visitCountText,
            cx = visitCountX,
            cy = visitCountY,
            kind = PosterFontKind.SANS_REGULAR,
            sizePt = 12f,
            colorArgb = dimColor,
            alignment = PosterTextAlign.RIGHT,
        )
        var y = y0 + titleLineHeight + 14f

        s.drawLine(cx, y + 0.3f, cx + CONTENT_W, y + 0.3f, ruleColor, 0.6f)
        y += 20.6f

        val dishes = (stamp?.topDishes ?: emptyList()).take(6)
        val rowSpacing = if (dishes.size <= 4) 18f else 14f
        val titleLineHeight2 = s.textLineHeight(PosterFontKind.SANS_MEDIUM, 14f)
        val dateLineHeight = s.textLineHeight(PosterFontKind.MONO_MEDIUM, 11f)
        val dateGap = 3f
        val textBlockHeight = titleLineHeight2 + dateGap + dateLineHeight
        // Rows are at least 52pt, the thumbnail size, and grow only if the title and date text
        // together need more.
        val rowHeight = max(52f, textBlockHeight)

        dishes.forEachIndexed { idx, dish ->
            // 每行：52pt 缩略图 + 菜名 + 日期 + 次数
            val rowY = y
            // The thumbnail and the count are centred on this row midline.
            val rowCenterY = rowY + rowHeight / 2f
            val photoSize = 52f
            val photo = model.resolvedDishVisual(dish.entry, dish.photoId)
            drawRowDishThumbnail(
                s, photo, isNight,
                cx = cx + photoSize / 2f, cy = rowCenterY,
                size = photoSize,
            )

            val photoRight = cx + photoSize
            val textX = photoRight + 14f
            // Text starts 14pt right of the thumbnail. It may use the space up to the right edge
            // minus the count width and 8pt, never below 50pt. For example, text starts at 26 + 52
            // + 14 = 92 and the right edge is 314, leaving 222pt; an 18pt count leaves 196pt.
            val titleMaxWidth = cx + CONTENT_W - textX
            val countText = "×${dish.count}"
            val countTextWidth = s.measureTextWidth(countText, PosterFontKind.MONO_SEMIBOLD, 13f)
            val actualTitleMaxWidth = max(50f, titleMaxWidth - countTextWidth - 8f)

            // 菜名单独一行；有日期时下方再加一行日期
            val datesLabel = dish.datesMillis.map { shortDate(it, model.zoneId) }.distinct().takeLast(3).joinToString(" · ")
            // The dates are formatted as `MM.dd`, deduplicated by formatted day and limited to the
            // last three. With the ascending lists `buildTopDishes` produces, these are the three
            // latest days.
            val hasDates = datesLabel.isNotEmpty()
            // With dates, the title and date block is centred in the row. Without them, the title
            // sits on the row midline.
            val titleCy = if (hasDates) rowY + (rowHeight - textBlockHeight) / 2f + titleLineHeight2 / 2f
            else rowCenterY
            s.drawTextLine(
                text = dish.name,
                cx = textX,
                cy = titleCy,
                kind = PosterFontKind.SANS_MEDIUM,
                sizePt = 14f,
                colorArgb = textColor,
                maxWidth = actualTitleMaxWidth,
                minScale = 0.82f,
            )
            if (hasDates) {
                s.drawTextLine(
                    text = datesLabel,
                    cx = textX,
                    cy = titleCy + titleLineHeight2 / 2f + dateGap + dateLineHeight / 2f,
                    kind = PosterFontKind.MONO_MEDIUM,
                    sizePt = 11f,
                    colorArgb = faintColor,
                    maxWidth = actualTitleMaxWidth,
                    minScale = 0.84f,
                )
            }
            // 计数：右侧灰色，吃过多次时用强调色
            val countColor = if (dish.count >= 2) accentColor else faintColor
            // The count turns to the accent colour for dishes eaten at least twice and stays faint
            // for single visits.
            s.drawTextLine(
                text = countText,
                cx = cx + CONTENT_W,
                cy = rowCenterY,
                kind = PosterFontKind.MONO_SEMIBOLD,
                sizePt = 13f,
                colorArgb = countColor,
                alignment = PosterTextAlign.RIGHT,
            )
            y += rowHeight
            if (idx < dishes.size - 1) y += rowSpacing
        }
        y += 20f

        val footerTopY = y
        y += (if (cardHeightPt > 0f) {
            drawPosterBrandFooter(s, model, H_PAD, H_PAD + CONTENT_W, footerTopY)
        } else {
            footerHeight(s, model)
        }) + 22f

        return y
    }

    /**
     * 饮品名：先取解析出的饮品名，再退回非默认的餐名；都没有时返回 null。
     */
    private fun resolveCupDrinkLabel(entry: EntryWithPhotos, brandLabel: String?, emptyFallbackTitle: String): String? {
        // Returns the resolved drink name when it is non-empty after trimming.
        val resolved = resolveCupDrinkName(entry, brandLabel)?.trim()
        if (!resolved.isNullOrEmpty()) return resolved
        // Otherwise it falls back to the trimmed title, unless that equals the fallback title,
        // which counts as having no name.
        val title = entry.displayTitle(emptyFallbackTitle).trim()
        return if (title.isNotEmpty() && title != emptyFallbackTitle) title else null
    }

    /** 按菜名聚合菜品：次数、最新日期、代表餐、代表照片 id 与日期列表，按次数、再按最近日期降序排列。 */
    fun buildTopDishes(
        entries: List<EntryWithPhotos>,
        fallbackTitle: String,
    ): List<StoreDishDigest> {
        // A per-name tally. Each update builds a new `Bucket`, but `datesMillis` is the same list
        // object carried over and appended to.
        data class Bucket(
            var count: Int,
            var latestMillis: Long,
            var datesMillis: MutableList<Long>,
            var representativePhotoId: String?,
            var latestEntry: EntryWithPhotos,
        )
        // `LinkedHashMap` keeps first-seen order. The final sort is stable, so dishes with the
        // same count and latest date stay in that order.
        val buckets = LinkedHashMap<String, Bucket>()
        // Entries are processed in list order. Ties between equal datetimes are decided by which
        // entry comes later.
        entries.forEach { entry ->
            // 一餐可有多张照片，每张可见照片按自己的名字计入一道菜；
            // 代表图取较新一餐的照片，或用透明抠图替换非抠图的旧代表。
            val visibleList = entry.visiblePhotos
            /**
             * An entry with no visible photos counts once under its display title.
             */
            if (visibleList.isEmpty()) {
                val fallbackName = entry.displayTitle(fallbackTitle)
                val existing = buckets[fallbackName]
                // Using >= means an entry with the same time as the newest one seen so far
                // replaces it when the bucket holds no photo, so the later entry in the list wins.
                val newerDate = entry.entry.datetime >= (existing?.latestMillis ?: Long.MIN_VALUE)
                val dates = existing?.datesMillis ?: arrayListOf()
                dates.add(entry.entry.datetime)
                // A photo-less entry becomes the bucket's entry only when the bucket is new, or
                // when it is at least as new and the bucket has no photo id. A bucket that holds a
                // photo id keeps its photo-bearing entry.
                buckets[fallbackName] = Bucket(
                    count = (existing?.count ?: 0) + 1,
                    latestMillis = maxOf(existing?.latestMillis ?: Long.MIN_VALUE, entry.entry.datetime),
                    datesMillis = dates,
                    representativePhotoId = existing?.representativePhotoId,
                    latestEntry = if (existing == null || (newerDate && existing.representativePhotoId == null)) entry else existing.latestEntry,
                )
                return@forEach
            }
            /**
             * Every visible photo counts separately. An entry with two photos under the same name
             * adds 2 to that dish and records its datetime twice.
             */
            visibleList.forEach { photo ->
                val name = photo.name?.trim()?.ifEmpty { entry.displayTitle(fallbackTitle) }
                    ?: entry.displayTitle(fallbackTitle)
                // Photo names are trimmed. An empty or null name falls back to the entry's display
                // title.
                val existing = buckets[name]
                // Uses `>=`, so a photo from an entry with the same datetime as the newest seen so
                // far takes over the bucket.
                val newerEntry = entry.entry.datetime >= (existing?.latestMillis ?: Long.MIN_VALUE)
                // Finds whether the current representative is a cutout by looking up its id among
                // the stored entry's visible photos. The result is false when there is no id or no
                // match.
                val existingCutout = existing?.representativePhotoId?.let { id ->
                    existing.latestEntry.visiblePhotos.firstOrNull { it.id == id }
                }?.isCutout ?: false
                // A cutout photo replaces a non-cutout representative even when its entry is
                // older.
                val overrideTransparent = photo.isCutout && !existingCutout
                val dates = existing?.datesMillis ?: arrayListOf()
                dates.add(entry.entry.datetime)
                // The representative id switches to this photo when the entry is newer or the
                // cutout override applies. Otherwise the existing id is kept, or this photo's id
                // is used if the bucket had none.
                buckets[name] = Bucket(
                    count = (existing?.count ?: 0) + 1,
                    latestMillis = maxOf(existing?.latestMillis ?: Long.MIN_VALUE, entry.entry.datetime),
                    datesMillis = dates,
                    representativePhotoId = if (newerEntry || overrideTransparent) photo.id else existing?.representativePhotoId ?: photo.id,
                    latestEntry = if (newerEntry || overrideTransparent || existing == null) entry else existing.latestEntry,
                )
            }
        }
        // Turns the buckets into digests with dates sorted ascending, then orders by count and
        // then by latest date, both descending. For example, counts and latest days of A (3, day
        // 10), B (3, day 12) and C (5, day 2) produce C, B, A.
        return buckets.entries
            .map { (name, bucket) ->
                StoreDishDigest(
                    name = name,
                    count = bucket.count,
                    photoId = bucket.representativePhotoId,
                    entry = bucket.latestEntry,
                    datesMillis = bucket.datesMillis.sorted(),
                )
            }
            .sortedWith(
                compareByDescending<StoreDishDigest> { it.count }
                    .thenByDescending { it.datesMillis.lastOrNull() },
            )
    }

}
