package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextUtils
import androidx.compose.ui.graphics.toArgb
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.Tapes
import com.quaririo.zhengdian.ui.theme.lightZhengdianColors
import com.quaririo.zhengdian.ui.theme.shikeAngle
import com.quaririo.zhengdian.ui.theme.shikeTapeAngle
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal object ShareCardTemplatesRenderer {

    // -----------------------------------------------------------------------
    // CLASSIC template
    // -----------------------------------------------------------------------
    private fun RenderContext.renderClassicCard(): ShareCardRenderedOutput {
        val isStack = isMultiCollageActive && req.layout == ShareCardLayout.STACK
        val isGrid = isMultiCollageActive && req.layout == ShareCardLayout.GRID
        // single is null whenever a multi-photo collage is active. An empty request also falls
        // through to the placeholder plate.
        val single = if (!isMultiCollageActive) primarySinglePhoto else null
        val isCutout = single?.isCutout == true
        val stackHeight = if (isStack) measureStackHeight(req.photos) else 0f

        // Layout constants for the polaroid / sticker stage.
        val portraitMaxW = 244f
        val portraitMaxH = 220f
        val stickerMaxW = 252f
        val stickerMaxH = 236f
        val stickerMinStageH = 196f
        val paperPad = 10f
        val bottomPad = 15f
        val topPad = paperPad
        val footerBar = 12f

        // photoH: photo height inside the polaroid; stageBodyH: height reserved for the whole stage.
        var stickerW = 0f
        var stickerH = 0f
        val photoH: Float
        val stageBodyH: Float
        when {
            isStack -> {
                photoH = portraitMaxH
                // The 8 extra units leave 4 above the stack (it is drawn at stageTop + 4) and 4
                // below it.
                stageBodyH = stackHeight + 8f
            }
            isGrid -> {
                // Each dimension is floored at 1 so that a zero-sized bitmap cannot divide by
                // zero.
                val ratios = req.photos.map { it.bitmap.width.toFloat().coerceAtLeast(1f) / it.bitmap.height.toFloat().coerceAtLeast(1f) }
                photoH = ShareCardLayoutMath.computeGridHeight(ratios, portraitMaxW)
                stageBodyH = topPad + photoH + bottomPad + footerBar
            }
            isCutout -> {
                // isCutout is only true when single is non-null, so these !! cannot throw.
                val (fw, fh) = fitSize(single!!.bitmap.width, single.bitmap.height, stickerMaxW, stickerMaxH)
                stickerW = fw
                stickerH = fh
                photoH = portraitMaxH
                // The stage is never shorter than 196. Otherwise it is the sticker height plus 14;
                // a 236-tall sticker gives 250.
                stageBodyH = max(stickerMinStageH, fh + 14f)
            }
            else -> {
                photoH = if (single == null) {
                    portraitMaxH
                } else {
                    val ratio = single.bitmap.width.toFloat().coerceAtLeast(1f) /
                        single.bitmap.height.toFloat().coerceAtLeast(1f)
                    (portraitMaxW / ratio.coerceIn(0.86f, 1.3f)).roundToInt().toFloat()
                }
                stageBodyH = photoH + topPad + bottomPad + footerBar
            }
        }

        // Colors
        val bg = if (isNight) 0xFF221B15.toInt() else 0xFFEFE3CC.toInt()
        val borderColor = if (isNight) 0xFF3E3227.toInt() else 0xFFDFCFAF.toInt()
        val grainColor = if (isNight) 0xFFFFF0D2.toInt() else 0xFF6E4A22.toInt()
        val paperColor = if (isNight) 0xFF352B22.toInt() else 0xFFFBF7EE.toInt()
        val photoBg = if (isNight) 0xFF251E18.toInt() else 0xFFF4EFE4.toInt()
        val textPrimary = if (isNight) 0xFFF0E6D6.toInt() else 0xFF382C20.toInt()
        val textSecondary = if (isNight) 0xFFA8967D.toInt() else 0xFF8A7A63.toInt()
        val accentColor = if (isNight) 0xFF7E6E58.toInt() else 0xFFB1A488.toInt()
        val noteColor = if (isNight) 0xFFCBBBA6.toInt() else 0xFF5C4B38.toInt()
        val outlineColor = if (isNight) 0xFFF0E9DA.toInt() else Color.WHITE

        // Measure variable-height content: title / meta / note / footer.
        val titlePaint = makeTextPaint(25f, fonts.shike, textPrimary, 0.5f)
        val titleLayout = buildCenteredStaticLayout(req.title, titlePaint, 280f, maxLines = 2, lineSpacingAdd = 3f)
        val metaPaint = makeTextPaint(15.5f, fonts.shike, textSecondary)
        val metaFontSize = fitSingleLineTextSize(localizedDateTime, metaPaint, 280f, minScale = 0.8f)
        metaPaint.textSize = metaFontSize
        val metaHeight = textLineHeight(metaPaint)
        val place = req.place.trim()
        val placePaint = makeTextPaint(12.5f, fonts.sansRegular, textSecondary)
        val placeEllipsized = if (place.isNotEmpty())
            // The coerceAtLeast is a no-op on this literal; the limit is always 265.5.
            TextUtils.ellipsize(place, placePaint, 265.5f.coerceAtLeast(60f), TextUtils.TruncateAt.END).toString()
        else null
        // The place row is at least 13 tall even for small font metrics.
        val placeHeight = placeEllipsized?.let { max(13f, textLineHeight(placePaint)) } ?: 0f
        val notePaint = makeTextPaint(14f, fonts.shike, noteColor)
        val noteLayout = noteText?.let { buildCenteredStaticLayout(it, notePaint, 272f.coerceAtLeast(80f), maxLines = 5, lineSpacingAdd = 3f) }
        // The QR code is skipped when the mode is NONE even if qrBitmap exists. This also removes
        // its 92 units from bodyHeight.
        val bmQr = if (req.qrMode != ShareQrMode.NONE) qrBitmap else null
        val appName = context.getString(R.string.app_name)
        val footerPaint = makeTextPaint(14.5f, fonts.shike, accentColor, 1.2f)
        val footerHeight = textLineHeight(footerPaint)
        // These terms mirror the textY increments in the body-text section: 8 after the title, 7
        // before the place row, 12 before the note, and 16 plus the 76 QR square.
        var bodyHeight = titleLayout.height + 8f + metaHeight
        placeEllipsized?.let { bodyHeight += placeHeight + 7f }
        noteLayout?.let { bodyHeight += it.height + 12f }
        if (bmQr != null) bodyHeight += 76f + 16f
        val cardWidth = 332f
        val topMargin = 32f
        val stageTop = topMargin
        val stageToBodyGap = 20f
        val bodyToFooterGap = 20f
        val bottomMargin = 22f
        // This sum must match the order of the drawing steps below. textY adds the same gaps (8,
        // 7, 12, 16, 20) and heights in the same order, so a change to one side without the other
        // clips the footer or leaves blank space.
        val cardHeight = stageTop + stageBodyH + stageToBodyGap + bodyHeight + bodyToFooterGap + footerHeight + bottomMargin

        // Clip to rounded rect so the card respects smooth outer corners.
        val clipPath = Path().apply {
            addRoundRect(RectF(0f, 0f, cardWidth, cardHeight), 16f, 16f, Path.Direction.CW)
        }
        val supersample = 3f
        val bmp = allocateOutputBitmap(cardWidth, cardHeight)
        val cv = Canvas(bmp)
        // All coordinates after this are in card units (332 wide). Each unit spans 3 canvas
        // pixels.
        cv.scale(supersample, supersample)
        // The rounded clip applies only to the background and grain. After restore, the photo,
        // text and footer draw unclipped. The border at the end uses the same path.
        cv.save()
        cv.clipPath(clipPath)
        cv.drawColor(bg)
        drawPaperGrainDots(cv, cardWidth, cardHeight, grainColor)
        cv.restore()

        val plateCenterX = cardWidth / 2f

        // ── Photo body ────────────────────────────────────────────────────
        if (isStack) {
            drawStackCollage(cv, req.photos, plateCenterX, stageTop + 4f, 264f, stackHeight, req.seed, outlineColor, fonts.sansBold)
        } else {
            // Stage content is vertically centered in the height reserved for the stage above.
            val stageCenterY = stageBodyH / 2f + stageTop
            if (isCutout) {
                drawStickerBitmap(
                    cv,
                    single!!.bitmap,
                    plateCenterX,
                    stageCenterY,
                    stickerW,
                    stickerH,
                    3f,
                    outlineColor,
                    lightZhengdianColors.softShadow.toArgb(),
                    shikeAngle(req.seed) * 0.5f
                )
            } else {
                drawClassicPolaroidStageFrame(
                    canvas = cv,
                    centerX = plateCenterX,
                    centerY = stageCenterY + 2f,
                    photoW = portraitMaxW,
                    photoH = photoH,
                    sidePad = paperPad,
                    topPad = topPad,
                    bottomPad = bottomPad,
                    paperColor = paperColor,
                    isNight = isNight,
                    initialRotationDegrees = shikeAngle(req.seed) * 0.4f,
                    seed = req.seed
                ) { photoRect ->
                    if (isGrid) {
                        val gridBg = if (isNight) photoBg
                            else SharePalette.withAlpha(0xFFEFE3CC.toInt(), 0.85f)
                        drawGridCollage(
                            cv, req.photos, photoRect.left, photoRect.top,
                            photoRect.width(), photoRect.height(), 2.5f, gridBg,
                            outlineColor, photoBg, fonts.sansBold
                        )
                    } else if (single != null) {
                        drawCenterCropBitmap(cv, single.bitmap, photoRect)
                    } else {
                        cv.drawRect(photoRect, Paint().apply { color = photoBg })
                        drawEmptyPlateIcon(cv, photoRect.centerX(), photoRect.centerY(), accentColor)
                    }
                }
            }
        }

        req.cupStickerBitmap?.let { bm ->
            val shouldShow = shouldShowCupSticker
            if (shouldShow) {
                // The sticker's bottom-right corner sits 30 units in from the right edge and 2
                // below the stage. This lets it overlap the gap above the title.
                drawClassicCornerCupSticker(cv, bm, cardWidth - 30f, stageTop + stageBodyH + 2f)
            }
        }

        // ── Body text ─────────────────────────────────────────────────────
        var textY = stageTop + (stageBodyH + stageToBodyGap)
        // x = 26 centers the 280-wide title on the 332-wide card: (332 − 280) / 2.
        drawStaticLayout(cv, titleLayout, 26f, textY)
        textY += titleLayout.height + 8f

        drawCenteredText(cv, localizedDateTime, cardWidth / 2f, textY + metaHeight / 2f, metaPaint)
        textY += metaHeight

        // Location pin + text, centered as one row
        placeEllipsized?.let { text ->
            textY += 7f
            val rowH = placeHeight
            val rowCy = textY + rowH / 2f
            val pinSz = 10f
            val pinNudge = 4.5f
            // The row width is a 10-unit pin slot, a 4.5 nudge and the text width. The pin is
            // centered at rowX + 5 and the text starts at rowX + 14.5.
            val fullW = 14.5f + placePaint.measureText(text)
            val rowX = cardWidth / 2f - fullW / 2f
            drawClassicLocationPin(cv, rowX + 5f, rowCy, textSecondary)
            drawSingleLineText(cv, text, pinNudge + (rowX + pinSz), rowCy, placePaint)
            textY += rowH
        }

        noteLayout?.let { layout ->
            textY += 12f
            // The note is centered using the layout's own width, not the 272 limit.
            val x = (cardWidth - layout.width) / 2f
            drawStaticLayout(cv, layout, x, textY)
            textY += layout.height
        }

        bmQr?.let { qr ->
            textY += 16f
            val qrSz = 76f
            val qrX = (cardWidth - qrSz) / 2f
            val qrRect = RectF(qrX, textY, qrX + qrSz, textY + qrSz)
            val qrBg = if (isNight) 0xFFF5EFE4.toInt() else 0xFFFFFDF9.toInt()
            cv.drawRoundRect(qrRect, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = qrBg
                setShadowLayer(6f, 0f, 2.5f, SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.30f else 0.10f))
            })
            val qrInset = 7f
            val qrInner = RectF(qrRect.left + qrInset, qrRect.top + qrInset, qrRect.right - qrInset, qrRect.bottom - qrInset)
            // Draw the QR code at full output resolution without filtering so modules stay sharp.
            cv.save()
            // The canvas carries a 3x scale, so undoing it here and multiplying the target rect by
            // 3 keeps the QR in the same place while mapping it straight onto output pixels. For
            // example, a 62-unit inner square becomes 186 pixels.
            cv.scale(1f / supersample, 1f / supersample)
            cv.drawBitmap(
                qr,
                null,
                RectF(
                    qrInner.left * supersample,
                    qrInner.top * supersample,
                    qrInner.right * supersample,
                    qrInner.bottom * supersample
                ),
                Paint().apply {
                    isAntiAlias = false
                    isFilterBitmap = false
                    isDither = false
                }
            )
            cv.restore()
            cv.drawRoundRect(qrRect, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 0.7f
                color = if (isNight) SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.18f) else SharePalette.withAlpha(0xFF382C20.toInt(), 0.14f)
            })
            textY += qrSz
        }

        // ── Footer ────────────────────────────────────────────────────────
        textY += bodyToFooterGap
        val fCenterY = textY + footerHeight / 2f
        val footerTextWidth = footerPaint.measureText(appName)
        val footerLineLen = 36f
        val footerGap = 10f
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            strokeCap = Paint.Cap.ROUND
            color = SharePalette.withAlpha(accentColor, if (isNight) 0.48f else 0.58f)
        }
        val centerX = cardWidth / 2f
        // Each footer rule is 36 long and stops 10 short of the app name. Both rules are measured
        // from the text's centered width.
        val leftLineEnd = centerX - footerTextWidth / 2f - footerGap
        cv.drawLine(leftLineEnd - footerLineLen, fCenterY, leftLineEnd, fCenterY, linePaint)
        drawCenteredText(cv, appName, centerX, fCenterY, footerPaint)
        val rightLineStart = centerX + footerTextWidth / 2f + footerGap
        cv.drawLine(rightLineStart, fCenterY, rightLineStart + footerLineLen, fCenterY, linePaint)

        // Border stroke
        drawClippedInnerBorder(cv, clipPath, borderColor, 0.6f)

        return ShareCardRenderedOutput(bmp, cardWidth, cardHeight)
    }

    private fun drawClassicPolaroidStageFrame(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        photoW: Float,
        photoH: Float,
        sidePad: Float,
        topPad: Float,
        bottomPad: Float,
        paperColor: Int,
        isNight: Boolean,
        initialRotationDegrees: Float,
        seed: Int,
        drawContent: (RectF) -> Unit
    ) {
        val frameW = sidePad * 2f + photoW
        val frameH = photoH + topPad + bottomPad
        // The frame is centered on the origin so that rotate() pivots around its middle after the
        // translate.
        val frameRect = RectF(-frameW / 2f, -frameH / 2f, frameW / 2f, frameH / 2f)
        val photoRect = RectF(
            frameRect.left + sidePad,
            frameRect.top + topPad,
            frameRect.left + sidePad + photoW,
            frameRect.top + topPad + photoH
        )

        val shadowColor = if (isNight) {
            SharePalette.withAlpha(0xFF000000.toInt(), 0.36f)
        } else {
            SharePalette.withAlpha(0xFF382C20.toInt(), 0.14f)
        }

        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(initialRotationDegrees)

        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = paperColor
            setShadowLayer(8f, 0f, 4f, shadowColor)
        }
        canvas.drawRoundRect(frameRect, 6f, 6f, framePaint)

        val clip = Path().apply { addRoundRect(photoRect, 3f, 3f, Path.Direction.CW) }

        canvas.save()
        canvas.clipPath(clip)
        // Content is drawn in rotated frame coordinates, so photos and grids tilt with the paper.
        // The clip rounds the photo corners and is restored before the outline is drawn.
        drawContent(photoRect)
        canvas.restore()

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.6f
            color = if (isNight) {
                SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.12f)
            } else {
                SharePalette.withAlpha(0xFF382C20.toInt(), 0.08f)
            }
        }
        canvas.drawRoundRect(frameRect, 6f, 6f, strokePaint)

        // The tape sits on the frame's top edge in rotated coordinates, so it follows the tilt.
        // Its own angle is 0.35 of the seeded tape angle.
        drawTapeStrip(
            canvas = canvas,
            centerX = 0f,
            centerY = frameRect.top,
            width = 54f,
            color = Tapes.at(seed).toArgb(),
            angle = shikeTapeAngle(seed) * 0.35f
        )
        canvas.restore()
    }

    /** Cup sticker in a slightly tilted paper frame whose unrotated bottom-right corner sits at ([rightX], [bottomY]). */
    private fun drawClassicCornerCupSticker(cv: Canvas, cup: Bitmap, rightX: Float, bottomY: Float) {
        // The cup is fitted into at most 61×71. The frame adds 7 to each dimension, which gives a
        // 3.5 margin per side.
        val fitSize = ShareCardLayoutMath.fitCupStickerSize(cup.width, cup.height, 61f, 71f)
        val w = fitSize.first
        val h = fitSize.second
        val frameW = w + 7f
        val frameH = 7f + h
        // The center is placed so the unrotated frame's bottom-right corner lands on (rightX,
        // bottomY). The -6° turn then moves that corner slightly.
        val cx = rightX - frameW / 2f
        val cy = bottomY - frameH / 2f
        cv.save()
        cv.translate(cx, cy)
        cv.rotate(-6f)
        val frameRect = RectF(-frameW / 2f, -frameH / 2f, frameW / 2f, frameH / 2f)
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFAF9F5.toInt()
            setShadowLayer(6f, 0f, 3f, SharePalette.withAlpha(0xFF000000.toInt(), 0.22f))
        }
        cv.drawRoundRect(frameRect, 6f, 6f, framePaint)
        val imageRect = RectF(-w / 2f, -h / 2f, w / 2f, h / 2f)
        val clip = Path().apply { addRoundRect(imageRect, 4f, 4f, Path.Direction.CW) }
        cv.save()
        cv.clipPath(clip)
        cv.drawBitmap(cup, null, imageRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        cv.restore()
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.7f
            color = SharePalette.withAlpha(0xFF382C20.toInt(), 0.16f)
        }
        cv.drawRoundRect(frameRect, 6f, 6f, strokePaint)
        cv.restore()
    }

    /** Classic location pin — fine stroke pin path around ([centerX], [centerY]). */
    private fun drawClassicLocationPin(cv: Canvas, centerX: Float, centerY: Float, color: Int) {
        val strokeAt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.15f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            this.color = color
        }
        // Pin body: head arc slightly above center, then downward tail
        val headR = 3.6f
        val headCY = centerY - 1.3f
        // The tip sits 4.8 below the row center, or 6.1 below the head center.
        val tip = centerY + 4.8f

        val pinPath = Path().apply {
            // Head circle arc
            addArc(RectF(centerX - headR, headCY - headR, centerX + headR, headR + headCY), 150f, 240f)
            // Tail point
            lineTo(centerX, tip)
            close()
        }
        cv.drawPath(pinPath, strokeAt)

        // Inner dot
        cv.drawCircle(centerX, headCY, 1.2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    }

}
