package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import com.quaririo.zhengdian.ui.theme.lightZhengdianColors
import com.quaririo.zhengdian.ui.theme.shikeAngle
import com.quaririo.zhengdian.ui.theme.shikeTapeAngle

/**
 * Draws the visual stage of a share card: cup ticket or empty plate when there are no photos, a
 * single photo (optionally beside the cup ticket), or a grid or stack collage. All sizes are in
 * canvas points.
 */
object ShareCardTemplatesRenderer {

    /**
     * The no-photo and single-photo branches return early. Only the collage branch reaches the
     * mini cup badge at the end, so that badge never appears on the other layouts.
     */
    private fun drawVisualStage(
        canvas: Canvas,
        rc: RenderContext,
        cfg: StageConfig,
        measured: StageMeasured,
        centerX: Float,
        topY: Float,
    ) {
        // The cup bitmap is ignored unless shouldShowCupSticker is true. Every later cup branch
        // keys off this value, not off the raw request field.
        val cupBitmap = rc.req.cupStickerBitmap.takeIf { rc.shouldShowCupSticker }
        if (rc.req.photos.isEmpty()) {
            when {
                cupBitmap != null -> {
                    // Ticket width is 56% of the stage, capped at 158. For example, a stage of 300
                    // gives 168, which is capped to 158.
                    val size = minOf(cfg.stageWidth * 0.56f, 158f)
                    drawFlattenedCupTicket(
                        canvas = canvas,
                        bitmap = cupBitmap,
                        centerX = centerX,
                        centerY = topY + measured.height / 2f,
                        maxWidth = size,
                        maxHeight = 196f,
                        rotationDegrees = 1.8f,
                        tapeWidth = 48f,
                    )
                }
                else -> drawEmptyPlateIcon(
                    canvas = canvas,
                    centerX = centerX,
                    centerY = topY + measured.height / 2f,
                    color = if (rc.isNight) -8491432 else -5135224,
                )
            }
            // Without this return, the empty case would fall through to the collage code with an
            // empty photo list.
            return
        }

        val singlePhoto = rc.primarySinglePhoto
        if (!rc.isMultiCollageActive && singlePhoto != null) {
            if (cupBitmap != null) {
                val cupSize = measureFlattenedCupTicketSize(
                    bitmap = cupBitmap,
                    maxWidth = minOf(cfg.stageWidth * 0.41f, 114f),
                    maxHeight = 156f,
                )
                // This measured size must match what is drawn below. Cutouts are fitted into the
                // same 56% by 174 box that drawStickerBitmap receives.
                val photoSize = if (singlePhoto.isCutout) {
                    fitSize(
                        srcW = singlePhoto.bitmap.width,
                        srcH = singlePhoto.bitmap.height,
                        maxW = cfg.stageWidth * 0.56f,
                        maxH = 174f,
                    )
                } else {
                    val edge = cfg.stageWidth * 0.46f
                    // 14 is 7 + 7 side padding and 26 is 7 top + 19 bottom padding of the polaroid
                    // drawn below. Change both together. For example, a stage of 300 gives edge
                    // 138, so the card is 152 by 164.
                    edge + 14f to edge + 26f
                }
                // Photo and cup ticket overlap by 10pt and are centered together.
                val combinedWidth = photoSize.first - 10f + cupSize.first
                // Worked example: photo 152 wide, cup 110 wide, centerX 200. combinedWidth is 252
                // and leftEdge is 74. The photo centre is at 150 and the cup centre at 74 + 142 +
                // 55 = 271.
                val leftEdge = centerX - combinedWidth / 2f
                val photoCenterX = leftEdge + photoSize.first / 2f
                val cupCenterX = leftEdge + photoSize.first - 10f + cupSize.first / 2f
                // The cup is drawn first so the photo paints over the 10pt overlap. Its maxWidth
                // and maxHeight must equal those passed to measureFlattenedCupTicketSize above, or
                // the centring is off.
                drawFlattenedCupTicket(
                    canvas = canvas,
                    bitmap = cupBitmap,
                    centerX = cupCenterX,
                    centerY = topY + measured.height / 2f,
                    maxWidth = minOf(cfg.stageWidth * 0.41f, 114f),
                    maxHeight = 156f,
                    rotationDegrees = 3.2f,
                    tapeWidth = 38f,
                )
                if (singlePhoto.isCutout) {
                    drawStickerBitmap(
                        canvas = canvas,
                        bitmap = singlePhoto.bitmap,
                        centerX = photoCenterX,
                        centerY = topY + measured.height / 2f,
                        boxW = photoSize.first,
                        boxH = photoSize.second,
                        outlinePt = 3f,
                        outlineColor = cfg.stickerOutlineColor,
                        shadowColor = lightZhengdianColors.softShadow.toArgb(),
                        angleDeg = -2.2f,
                    )
                } else {
                    drawEmbeddedPolaroidCard(
                        canvas = canvas,
                        centerX = photoCenterX,
                        centerY = topY + measured.height / 2f,
                        width = cfg.stageWidth * 0.46f,
                        innerHeight = cfg.stageWidth * 0.46f,
                        sidePadding = 7f,
                        topPadding = 7f,
                        bottomPadding = 19f,
                        cornerRadius = 5f,
                        shadowRadius = 3f,
                        rotationDegrees = -1.8f,
                        isNight = rc.isNight,
                        hasTape = false,
                        tapeWidth = 0f,
                        tapeRotation = 0f,
                    ) { drawCenterCropBitmap(canvas, singlePhoto.bitmap, it) }
                }
            } else {
                // If no solo size was measured, the photo box falls back to the full stage width
                // by singlePhotoHeight.
                val boxSize = measured.soloPhotoSize ?: (cfg.stageWidth to cfg.singlePhotoHeight)
                if (singlePhoto.isCutout) {
                    drawStickerBitmap(
                        canvas = canvas,
                        bitmap = singlePhoto.bitmap,
                        centerX = centerX,
                        centerY = topY + measured.height / 2f,
                        boxW = boxSize.first,
                        boxH = boxSize.second,
                        outlinePt = 3f,
                        outlineColor = cfg.stickerOutlineColor,
                        shadowColor = lightZhengdianColors.softShadow.toArgb(),
                        angleDeg = shikeAngle(rc.req.seed) * 0.35f,
                    )
                } else if (cfg.wrapSinglePhotoInPolaroid) {
                    drawEmbeddedPolaroidCard(
                        canvas = canvas,
                        centerX = centerX,
                        centerY = topY + measured.height / 2f + 4f,
                        width = boxSize.first,
                        innerHeight = boxSize.second,
                        sidePadding = 9f,
                        topPadding = 9f,
                        bottomPadding = 23f,
                        cornerRadius = 6f,
                        shadowRadius = 3f,
                        rotationDegrees = -1f,
                        isNight = rc.isNight,
                        hasTape = true,
                        tapeWidth = 54f,
                        tapeRotation = shikeTapeAngle(rc.req.seed) * 0.35f,
                    ) { drawCenterCropBitmap(canvas, singlePhoto.bitmap, it) }
                } else if (cfg.fillSinglePhoto) {
                    // Unlike the other single-photo modes, this one is anchored at topY rather
                    // than centred in the measured height.
                    drawCenterCropBitmap(
                        canvas = canvas,
                        bitmap = singlePhoto.bitmap,
                        dst = RectF(
                            centerX - boxSize.first / 2f,
                            topY,
                            centerX + boxSize.first / 2f,
                            topY + boxSize.second,
                        ),
                    )
                } else {
                    // The rect is centred vertically in the stage. With a null source rect the
                    // whole bitmap is scaled into dst, so its aspect ratio follows boxSize.
                    val dst = RectF(
                        centerX - boxSize.first / 2f,
                        topY + measured.height / 2f - boxSize.second / 2f,
                        centerX + boxSize.first / 2f,
                        topY + measured.height / 2f + boxSize.second / 2f,
                    )
                    val clip = Path().apply {
                        addRoundRect(
                            dst,
                            4f,
                            4f,
                            Path.Direction.CW,
                        )
                    }
                    // save and restore confine the rounded clip to this one bitmap.
                    canvas.save()
                    canvas.clipPath(clip)
                    canvas.drawBitmap(
                        singlePhoto.bitmap,
                        null,
                        dst,
                        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                    )
                    canvas.restore()
                }
            }
            return
        }

        // These stage bounds are also used after the collage to place the mini cup badge at the
        // bottom-right corner.
        val gridLeft = centerX - cfg.stageWidth / 2f
        val gridRight = centerX + cfg.stageWidth / 2f
        val gridBottom = topY + measured.height
        if (rc.req.layout == ShareCardLayout.GRID) {
            // When the collage sits inside a polaroid, it is 20pt narrower than the stage so the
            // card and its padding fit.
            val collageWidth = if (cfg.wrapSinglePhotoInPolaroid) cfg.stageWidth - 20f else cfg.stageWidth
            val collageHeight = measured.gridHeight
            // On a polaroid stage, the cutout backdrop is the same colour as the grid backdrop.
            // Otherwise it uses a separate, partly transparent colour by day.
            val pendingBackdrop = when {
                cfg.polaroidStageBackground -> if (rc.isNight) -15002352 else -725020
                else -> if (rc.isNight) -13753316 else SharePalette.withAlpha(-1055796, 0.85f)
            }
            val filled = if (rc.isNight) -15002352 else -725020
            if (cfg.wrapSinglePhotoInPolaroid) {
                drawEmbeddedPolaroidCard(
                    canvas = canvas,
                    centerX = centerX,
                    centerY = topY + measured.height / 2f + 4f,
                    width = collageWidth,
                    innerHeight = collageHeight,
                    sidePadding = 9f,
                    topPadding = 9f,
                    bottomPadding = 23f,
                    cornerRadius = 6f,
                    shadowRadius = 3f,
                    rotationDegrees = -0.8f,
                    isNight = rc.isNight,
                    hasTape = true,
                    tapeWidth = 58f,
                    tapeRotation = shikeTapeAngle(rc.req.seed) * 0.35f,
                ) { innerRect ->
                    drawGridCollage(
                        canvas = canvas,
                        photos = rc.req.photos,
                        left = innerRect.left,
                        top = innerRect.top,
                        width = innerRect.width(),
                        height = innerRect.height(),
                        spacing = 2.5f,
                        cutoutBackdrop = pendingBackdrop,
                        cutoutOutlineColor = cfg.stickerOutlineColor,
                        gridBackdrop = filled,
                        badgeTypeface = rc.fonts.sansBold,
                    )
                }
            } else {
                // The clip spans collageWidth by the measured gridHeight from topY. The grid is
                // not centred vertically in the measured height.
                val clipRect = RectF(gridLeft, topY, gridLeft + collageWidth, topY + collageHeight)
                val clip = Path().apply {
                    addRoundRect(
                        clipRect,
                        4f,
                        4f,
                        Path.Direction.CW,
                    )
                }
                canvas.save()
                canvas.clipPath(clip)
                drawGridCollage(
                    canvas = canvas,
                    photos = rc.req.photos,
                    left = clipRect.left,
                    top = clipRect.top,
                    width = clipRect.width(),
                    height = clipRect.height(),
                    spacing = 2.5f,
                    cutoutBackdrop = pendingBackdrop,
                    cutoutOutlineColor = cfg.stickerOutlineColor,
                    gridBackdrop = filled,
                    badgeTypeface = rc.fonts.sansBold,
                )
                canvas.restore()
            }
        } else {
            // The collage is inset 4pt at the top and 8pt shorter overall, which leaves a 4pt
            // margin above and below.
            drawStackCollage(
                canvas = canvas,
                photos = rc.req.photos,
                centerX = centerX,
                topY = topY + 4f,
                stageWidth = cfg.stageWidth,
                stageHeight = measured.height - 8f,
                seed = rc.req.seed,
                outlineColor = cfg.stickerOutlineColor,
                badgeTypeface = rc.fonts.sansBold,
            )
        }

        // This is drawn after the collage so the badge sits on top of the photos. It is inset 6pt
        // from the stage's right and bottom edges.
        cupBitmap?.let {
            drawMiniCupStickerOverlayBadge(
                canvas = canvas,
                bitmap = it,
                codeText = rc.pickupCodeBadgeText,
                rightX = gridRight - 6f,
                bottomY = gridBottom - 6f,
                monoHeavy = rc.fonts.monoHeavy,
            )
        }
    }

    private fun measureFlattenedCupTicketSize(
        bitmap: Bitmap,
        maxWidth: Float,
        maxHeight: Float,
    ): Pair<Float, Float> {
        val size = ShareCardLayoutMath.fitCupStickerSize(
            bitmap.width,
            bitmap.height,
            maxWidth,
            maxHeight,
        )
        // The extra 10 is the ticket border around the photo. The extra 7 is vertical room that
        // drawFlattenedCupTicket uses by shifting its centre down 3.5. Keep these in step with
        // that function.
        return size.first + 10f to size.second + 10f + 7f
    }

    private fun drawFlattenedCupTicket(
        canvas: Canvas,
        bitmap: Bitmap,
        centerX: Float,
        centerY: Float,
        maxWidth: Float,
        maxHeight: Float,
        rotationDegrees: Float,
        tapeWidth: Float,
    ) {
        val size = ShareCardLayoutMath.fitCupStickerSize(
            bitmap.width,
            bitmap.height,
            maxWidth,
            maxHeight,
        )
        val photoWidth = size.first
        val photoHeight = size.second
        val ticketWidth = photoWidth + 10f
        val ticketHeight = photoHeight + 10f

        canvas.save()
        // The 3.5 shift is half of the 7pt extra height reported by measureFlattenedCupTicketSize.
        // All later rects are relative to the ticket centre, so they rotate with it.
        canvas.translate(centerX, centerY + 3.5f)
        canvas.rotate(rotationDegrees)
        val outerRect = RectF(
            -ticketWidth / 2f,
            -ticketHeight / 2f,
            ticketWidth / 2f,
            ticketHeight / 2f,
        )
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = -329227
            setShadowLayer(7f, 0f, 4f, SharePalette.withAlpha(-16777216, 0.16f))
            canvas.drawRoundRect(outerRect, 7f, 7f, this)
        }

        val photoRect = RectF(
            -photoWidth / 2f,
            -photoHeight / 2f,
            photoWidth / 2f,
            photoHeight / 2f,
        )
        val clip = Path().apply {
            addRoundRect(photoRect, 4.5f, 4.5f, Path.Direction.CW)
        }
        // This nested save scopes the photo clip only. The outer save still holds the translate
        // and rotate for the border and tape.
        canvas.save()
        canvas.clipPath(clip)
        canvas.drawBitmap(
            bitmap,
            null,
            photoRect,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        canvas.restore()

        // The border is a separate stroke with no shadow layer, so only the fill casts a shadow.
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            color = SharePalette.withAlpha(-13095904, 0.14f)
            canvas.drawRoundRect(outerRect, 7f, 7f, this)
        }
        // The tape is placed in the rotated coordinates, 1pt above the ticket's top edge. Its -9°
        // tilt is relative to the ticket, not the page.
        drawTapeStrip(
            canvas = canvas,
            centerX = 0f,
            centerY = outerRect.top - 1f,
            width = tapeWidth,
            color = -6510197,
            angle = -9f,
        )
        canvas.restore()
    }

    private fun drawMiniCupStickerOverlayBadge(
        canvas: Canvas,
        bitmap: Bitmap,
        codeText: String?,
        rightX: Float,
        bottomY: Float,
        monoHeavy: Typeface,
    ) {
        val stickerSize = ShareCardLayoutMath.fitCupStickerSize(
            bitmap.width,
            bitmap.height,
            48f,
            60f,
        )
        val stickerWidth = stickerSize.first
        val stickerHeight = stickerSize.second
        val frameWidth = stickerWidth + 6f
        val frameHeight = stickerHeight + 6f

        val codePaint = makeTextPaint(
            size = 8.5f,
            typeface = monoHeavy,
            color = -2526674,
        )
        // Without a code, the label adds no width or height, and the badge is just the framed
        // sticker.
        val codeWidth = codeText?.let { codePaint.measureText(it) + 10f } ?: 0f
        val codeHeight = codeText?.let { textLineHeight(codePaint) + 3f } ?: 0f
        val badgeWidth = maxOf(frameWidth, codeWidth)
        // The height is the frame plus, when a code is shown, a 2pt gap and the label. For
        // example, a 48 by 60 sticker gives a 54 by 66 frame.
        val badgeHeight = (if (codeText != null) codeHeight + 2f else 0f) + frameHeight

        canvas.save()
        // The origin moves to the badge centre, so that before rotation its right and bottom edges
        // meet rightX and bottomY. The 4.5° rotation then pivots about that centre.
        canvas.translate(rightX - badgeWidth / 2f, bottomY - badgeHeight / 2f)
        canvas.rotate(4.5f)

        // The frame sits at the top of the badge box, and the code label hangs 2pt below it.
        val frameTop = -badgeHeight / 2f
        val outerRect = RectF(
            -frameWidth / 2f,
            frameTop,
            frameWidth / 2f,
            frameHeight + frameTop,
        )
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = -329227
            setShadowLayer(5f, 0f, 3f, SharePalette.withAlpha(-16777216, 0.22f))
            canvas.drawRoundRect(outerRect, 5.5f, 5.5f, this)
        }

        val photoRect = RectF(
            outerRect.left + 3f,
            outerRect.top + 3f,
            outerRect.right - 3f,
            outerRect.bottom - 3f,
        )
        val photoPath = Path().apply {
            addRoundRect(photoRect, 3.5f, 3.5f, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(photoPath)
        canvas.drawBitmap(
            bitmap,
            null,
            photoRect,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        canvas.restore()

        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            color = SharePalette.withAlpha(-13095904, 0.18f)
            canvas.drawRoundRect(outerRect, 5.5f, 5.5f, this)
        }

        codeText?.let {
            val labelTop = outerRect.bottom + 2f
            val labelRect = RectF(
                -codeWidth / 2f,
                labelTop,
                codeWidth / 2f,
                labelTop + codeHeight,
            )
            // A radius of half the height gives the label fully rounded ends.
            val radius = codeHeight / 2f
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = -519
                setShadowLayer(4f, 0f, 2f, SharePalette.withAlpha(-16777216, 0.18f))
                canvas.drawRoundRect(labelRect, radius, radius, this)
            }
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 0.6f
                color = SharePalette.withAlpha(-13095904, 0.12f)
                canvas.drawRoundRect(labelRect, radius, radius, this)
            }
            drawCenteredText(
                canvas = canvas,
                text = it,
                centerX = labelRect.centerX(),
                centerY = labelRect.centerY(),
                paint = codePaint,
            )
        }
        canvas.restore()
    }

    internal fun drawMiniQrBadgeBottomRight(
        canvas: Canvas,
        qrBitmap: Bitmap,
        qrCaption: String,
        fonts: FontBundle,
        isNight: Boolean,
        captionColor: Int,
        rightX: Float,
        bottomY: Float,
        scale: Float = 0.86f,
    ) {
        // With an empty caption nothing is drawn, not even the QR code. measureMiniQr returns null
        // in the same case.
        if (qrCaption.isEmpty()) return

        val captionPaint = makeTextPaint(
            size = 9.5f,
            typeface = fonts.sansMedium,
            color = SharePalette.withAlpha(captionColor, 0.84f),
        )
        captionPaint.textSize = fitSingleLineTextSize(
            text = qrCaption,
            paint = captionPaint,
            maxWidth = 74f,
            minScale = 0.7f,
        )
        // Width and height must be measured after textSize is replaced with the fitted size.
        val captionWidth = captionPaint.measureText(qrCaption)
        val captionHeight = textLineHeight(captionPaint)
        // The badge is at least 52 wide, so the 52pt QR block always fits.
        val badgeTotalWidth = captionWidth.coerceAtLeast(52f)
        // 55 is the 52pt QR block plus a 3pt gap above the caption.
        val badgeTotalHeight = 55f + captionHeight

        canvas.save()
        // The badge is scaled about its bottom-right corner, so it stays anchored at rightX and
        // bottomY. For example, at scale 0.86 a 52 by 67 badge covers about 44.7 by 57.6.
        canvas.translate(rightX, bottomY)
        canvas.scale(scale, scale)
        canvas.translate(-badgeTotalWidth, -badgeTotalHeight)

        val qrRect = RectF(
            badgeTotalWidth / 2f - 26f,
            0f,
            badgeTotalWidth / 2f + 26f,
            52f,
        )
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNight) -659484 else -519
            canvas.drawRoundRect(qrRect, 6f, 6f, this)
        }

        val qrInnerRect = RectF(
            qrRect.left + 4f,
            qrRect.top + 4f,
            qrRect.right - 4f,
            qrRect.bottom - 4f,
        )
        // The QR code is drawn unfiltered at one third canvas scale to keep module edges crisp.
        canvas.save()
        // Multiplying the rect by 3 cancels the 1/3 scale, so the bitmap still fills qrInnerRect,
        // which is 44 by 44.
        canvas.scale(0.33333334f, 0.33333334f)
        val scaledRect = RectF(
            qrInnerRect.left * 3f,
            qrInnerRect.top * 3f,
            qrInnerRect.right * 3f,
            qrInnerRect.bottom * 3f,
        )
        val qrPaint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = false
            isDither = false
        }
        canvas.drawBitmap(qrBitmap, null, scaledRect, qrPaint)
        canvas.restore()

        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            color = if (isNight) {
                SharePalette.withAlpha(-989482, 0.18f)
            } else {
                SharePalette.withAlpha(-13095904, 0.16f)
            }
            canvas.drawRoundRect(qrRect, 6f, 6f, this)
        }

        drawCenteredText(
            canvas = canvas,
            text = qrCaption,
            centerX = badgeTotalWidth / 2f,
            centerY = qrRect.bottom + 3f + captionHeight / 2f,
            paint = captionPaint,
        )
        canvas.restore()
    }

    /**
     * This repeats the sizing in drawMiniQrBadgeBottomRight: the same font, 74pt fit, 52pt block
     * and 55 + caption height. Change both together. It returns null when there is no QR bitmap or
     * the caption is empty.
     */
    private fun measureMiniQr(
        rc: RenderContext,
        captionColor: Int,
    ): MiniQrMetrics? {
        if (rc.qrBitmap == null) return null
        if (rc.qrCaption.isEmpty()) return null
        val captionPaint = makeTextPaint(
            size = 9.5f,
            typeface = rc.fonts.sansMedium,
            color = SharePalette.withAlpha(captionColor, 0.84f),
        )
        val textSize = fitSingleLineTextSize(
            text = rc.qrCaption,
            paint = captionPaint,
            maxWidth = 74f,
            minScale = 0.7f,
        )
        captionPaint.textSize = textSize
        val captionWidth = captionPaint.measureText(rc.qrCaption)
        val captionHeight = textLineHeight(captionPaint)
        return MiniQrMetrics(
            totalWidth = maxOf(52f, captionWidth),
            totalHeight = 55f + captionHeight,
            blockSize = 52f,
            captionTextSize = textSize,
            captionColor = SharePalette.withAlpha(captionColor, 0.84f),
        )
    }
}
