package com.quaririo.zhengdian.ui.screens

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

import com.quaririo.zhengdian.R

/**
 * Lays out and draws the poster share card. Every size is measured first, then the card height is
 * settled, then drawing happens in card units.
 */
object ShareCardTemplatesRenderer {
    private fun renderPosterCard(rc: RenderContext): ShareCardRenderedOutput {
        val pad = 16f
        val headerSidePad = 20f
        val cardW = 332f
        val density = 3f

        // The spotlight stage on a light background needs dark header text
        val usesPosterSpotlightStage = ShareCardLayoutMath.usesPosterSpotlightStage(
            rc.req.photos.size,
            rc.isMultiCollageActive,
            rc.primarySinglePhoto?.isCutout == true,
            rc.req.layout,
            rc.req.photos.isNotEmpty() && rc.req.photos.all { it.isCutout }
        )
        // Dark header text is used only in day mode on the spotlight stage's light background.
        // Every other case draws light text over a photo.
        val darkHeaderText = !rc.isNight && usesPosterSpotlightStage

        // Measure header
        val brandText = rc.context.getString(R.string.app_name) + " · " + rc.context.getString(R.string.nav_journal)
        val brandPaint = makeTextPaint(14.5f, rc.fonts.shike, if (darkHeaderText) 0xFF382C20.toInt() else 0xFFFFFDF9.toInt())
        val dateTextPaint = makeTextPaint(11f, rc.fonts.monoMedium,
            if (darkHeaderText) SharePalette.withAlpha(0xFF382C20.toInt(), 0.75f) else SharePalette.withAlpha(0xFFFFFDF9.toInt(), 0.92f))
        // The shadow keeps light text readable over busy photos. Dark text on the plain stage
        // needs none.
        if (!darkHeaderText) {
            val shadowColor = SharePalette.withAlpha(0xFF000000.toInt(), 0.42f)
            val shadowRadius = 3f
            val shadowDy = 1f
            brandPaint.setShadowLayer(shadowRadius, 0f, shadowDy, shadowColor)
            dateTextPaint.setShadowLayer(shadowRadius, 0f, shadowDy, shadowColor)
        }
        val brandLineHeight = textLineHeight(brandPaint)
        val dateLineHeight = textLineHeight(dateTextPaint)
        // Both header strings are centred on one line, so the block takes the taller of the two
        // heights.
        val headerTextBlockHeight = maxOf(brandLineHeight, dateLineHeight)
        val headerTopPadding = 18f
        val headerBottomPadding = 12f
        val headerHeight = headerTopPadding + headerTextBlockHeight + headerBottomPadding
        val detailGap = 20f
        val detailSlotBottomPadding = 12f

        // Photo stage
        val cfg = StageConfig(296f, 214f, false, false, if (rc.isNight) 0xFFF0E9DA.toInt() else 0xFFFFFDF9.toInt(), false)
        val measuredStage = if (usesPosterSpotlightStage) measureVisualStage(rc, cfg) else null
        // The spotlight stage measures the cup sticker itself. A standalone sticker is measured
        // only outside that stage.
        val cupStickerSize = if (!usesPosterSpotlightStage && rc.shouldShowCupSticker && rc.req.cupStickerBitmap != null) {
            measureFlattenedCupTicketSize(rc.req.cupStickerBitmap, 94f, 126f)
        } else null

        // Details (mini QR)
        val captionColor = if (rc.isNight) SharePalette.withAlpha(0xFFFFFDF9.toInt(), 0.84f) else 0xFF8A7A63.toInt()
        val qrMetrics = measureMiniQr(rc, captionColor)
        val qrGap = 10f
        // 272 is the card width 332 minus the 16 side padding on each side and the 14 inner
        // padding on each side. A 60-wide mini QR with the 10 gap leaves 202, and the column never
        // drops below 80.
        val textColumnW = (272f - (if (qrMetrics != null) qrMetrics.width + qrGap else 0f)).coerceAtLeast(80f)

        // Pickup badge
        val pickupBadgePaint = makeTextPaint(11.5f, rc.fonts.monoBold, if (rc.isNight) 0xFFE8915A.toInt() else 0xFFD9722E.toInt())
        // The pickup badge and the cup sticker are never shown together.
        val pickupBadgeText = if (rc.shouldShowCupSticker) null else rc.pickupCodeBadgeText
        val pickupBadgeSpace = 8f
        val pickupBadgeWidth = if (pickupBadgeText != null) pickupBadgePaint.measureText(pickupBadgeText) + pickupBadgeSpace else 0f
        // The badge sits on the title's first line, so the title wraps short of it. With a 202
        // column and an 8-space badge 40 wide, the title gets 162, never below 60.
        val titleMaxW = (textColumnW - pickupBadgeWidth).coerceAtLeast(60f)

        // Title
        val titlePaint = makeTextPaint(18.5f, rc.fonts.sansSemibold,
            if (rc.isNight) 0xFFFFFDF9.toInt() else 0xFF382C20.toInt(), trackingPt = 0.6f)
        val titleLayout = buildStaticLayout(rc.req.title, titlePaint, titleMaxW, 2)

        // Place
        val placePaint = makeTextPaint(11.5f, rc.fonts.sansRegular,
            if (rc.isNight) SharePalette.withAlpha(0xFFFFFDF9.toInt(), 0.76f) else 0xFF8A7A63.toInt())
        val placeText = rc.req.place.takeIf { it.isNotEmpty() }
        val placeLayout = placeText?.let { buildStaticLayout(it, placePaint, textColumnW, 1) }

        // Note
        val notePaint = makeTextPaint(14f, rc.fonts.shike,
            if (rc.isNight) 0xFFF3DFC8.toInt() else 0xFF5C4B38.toInt())
        val noteLayout = rc.noteText?.let { buildStaticLayout(it, notePaint, textColumnW, 5, 2f) }

        // Calculate dimensions
        val detailSlotHeight = when {
            measuredStage != null -> detailGap + measuredStage.height
            cupStickerSize != null -> cupStickerSize.second + detailGap + detailSlotBottomPadding
            else -> detailGap
        }

        // Text block
        var textBlockH = titleLayout.height.toFloat()
        // These 4 and 7 gaps must match the offsets used when drawing place and note, or the
        // centred block drifts.
        if (placeLayout != null) textBlockH += 4 + placeLayout.height
        if (noteLayout != null) textBlockH += 7 + noteLayout.height

        val innerPad = 14f
        val qrHeight = qrMetrics?.height ?: 0f
        val topInfoHeight = maxOf(textBlockH, qrHeight)
        // This adds 13 above and 13 below the taller of the text block and the QR.
        val contentHeight = topInfoHeight + 26f
        // The card is at least 446 tall. Otherwise the header, detail slot, content box and 16
        // bottom margin set the height.
        val cardHeight = maxOf(446f, headerHeight + detailSlotHeight + contentHeight + 16f)

        // Create bitmap
        val clipRect = RectF(0f, 0f, cardW, cardHeight)
        val clipPath = Path().apply {
            addRoundRect(clipRect, 16f, 16f, Path.Direction.CW)
        }
        val outputBitmap = allocateOutputBitmap(cardW, cardHeight)
        val canvas = Canvas(outputBitmap)
        // Everything below is in card units. The scale turns them into bitmap pixels at 3x.
        canvas.scale(density, density)
        canvas.save()
        // Only the background and the overlay are clipped to the 16-radius rounded card. The
        // restore below ends the clip before the header and content are drawn.
        canvas.clipPath(clipPath)

        // Draw background
        if (usesPosterSpotlightStage) {
            val bgColor = if (rc.isNight) 0xFF6E4A2E.toInt() else 0xFFF5EDE0.toInt()
            val midColor = if (rc.isNight) 0xFF241811.toInt() else 0xFFE2D2BA.toInt()
            val posterBgGradient = intArrayOf(bgColor, midColor)
            val posterBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(
                    cardW / 2f, cardHeight * 0.4f, 250f,
                    posterBgGradient, floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(0f, 0f, cardW, cardHeight, posterBgPaint)
        } else if (rc.isMultiCollageActive) {
            when (rc.req.layout) {
                ShareCardLayout.GRID -> {
                    val gridBg = if (rc.isNight) 0xFF241811.toInt() else 0xFFF4EFE4.toInt()
                    val outlineColor = if (rc.isNight) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt()
                    drawGridCollage(
                        canvas, rc.req.photos, 0f, 0f, cardW, cardHeight, 2f,
                        if (rc.isNight) 0xFF3D2A1D.toInt() else 0xFFEDE3D2.toInt(),
                        outlineColor, gridBg, rc.fonts.sansBold
                    )
                }
                else -> {
                    // Cutouts make a poor blurred backdrop, so a non-cutout photo is preferred. It
                    // falls back to the first photo when every photo is a cutout.
                    val backdropSource = rc.req.photos.firstOrNull { !it.isCutout }
                        ?: rc.req.photos.first()
                    drawBlurredPosterBackdrop(canvas, backdropSource.bitmap, cardW, cardHeight, rc.isNight)
                    val stageHeight = measureStackHeight(rc.req.photos)
                    // The stack is centred on the card, then lifted 26 so it clears the content
                    // box at the bottom.
                    val stageTop = (cardHeight - stageHeight) / 2f - 26f
                    val stageCenterX = cardW / 2f
                    drawStackCollage(canvas, rc.req.photos, stageCenterX, stageTop, 296f, stageHeight, rc.req.seed,
                        if (rc.isNight) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt(), rc.fonts.sansBold)
                }
            }
        } else {
            rc.primarySinglePhoto?.let { photo ->
                drawCenterCropBitmap(canvas, photo.bitmap, RectF(0f, 0f, cardW, cardHeight))
            }
        }

        // Behind photos, the top band darkens for the light header text and the bottom darkens
        // under the content box. The spotlight stage has its own plain background, so it gets no
        // overlay.
        if (!usesPosterSpotlightStage) {
            val gradientStops = floatArrayOf(0f, 0.18f, if (rc.isNight) 0.4f else 0.42f, 1f)
            val gradientColors = if (rc.isNight) {
                intArrayOf(
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.58f),
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.24f),
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.05f),
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.84f)
                )
            } else {
                intArrayOf(
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.5f),
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.18f),
                    0x00000000,
                    SharePalette.withAlpha(0xFF261B12.toInt(), 0.22f)
                )
            }
            val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, 0f, 0f, cardHeight,
                    gradientColors, gradientStops, Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(0f, 0f, cardW, cardHeight, overlayPaint)
        }

        canvas.restore()

        val brandCenterY = headerTopPadding + headerTextBlockHeight / 2f
        drawSingleLineText(canvas, brandText, headerSidePad, brandCenterY, brandPaint)
        val dateStr = rc.dateShortPosix
        val dateW = dateTextPaint.measureText(dateStr)
        drawSingleLineText(canvas, dateStr, cardW - headerSidePad - dateW, brandCenterY, dateTextPaint)

        // The content box is anchored 16 above the card bottom. The stage and cup sticker are
        // placed relative to its top.
        val detailSlotTop = cardHeight - pad - contentHeight
        if (usesPosterSpotlightStage && measuredStage != null) {
            // The stage is centred vertically in the space between the header and the detail
            // slot's bottom padding.
            val stageTop = headerHeight + ((detailSlotTop - detailSlotBottomPadding - headerHeight) - measuredStage.height) / 2f
            drawVisualStage(canvas, rc, cfg, measuredStage, cardW / 2f, stageTop)
        } else if (cupStickerSize != null) {
            rc.req.cupStickerBitmap?.let { cupStickerBitmap ->
                val cupWidth = cupStickerSize.first
                val cupHeight = cupStickerSize.second
                val cupRight = cardW - pad - 2f
                val centerX = cupRight - cupWidth / 2f
                // The sticker's bottom edge sits detailSlotBottomPadding above the content box.
                // Its right edge is inset 2 past the side padding.
                val centerY = detailSlotTop - detailSlotBottomPadding - cupHeight / 2f
                drawFlattenedCupTicket(canvas, cupStickerBitmap, centerX, centerY, 94f, 126f, 3.5f, 32f)
            }
        }

        // Content card
        val contentBox = RectF(pad, detailSlotTop, cardW - pad, detailSlotTop + contentHeight)
        val cardBgColor = if (rc.isNight) SharePalette.withAlpha(0xFF1D1510.toInt(), 0.76f) else SharePalette.withAlpha(0xFFFBF4E6.toInt(), 0.88f)
        val cardBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cardBgColor
        }
        canvas.drawRoundRect(contentBox, 13f, 13f, cardBgPaint)

        val borderColor = if (rc.isNight) SharePalette.withAlpha(0xFFFFFDF9.toInt(), 0.2f) else SharePalette.withAlpha(0xFF382C20.toInt(), 0.14f)
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.9f
            color = borderColor
        }
        canvas.drawRoundRect(contentBox, 13f, 13f, borderPaint)

        // Draw content
        val contentCenterY = contentBox.centerY()
        val textBlockTop = contentCenterY - textBlockH / 2f
        val textStartX = contentBox.left + innerPad
        val textStartY = textBlockTop

        drawStaticLayout(canvas, titleLayout, textStartX, textStartY)
        pickupBadgeText?.let { badgeText ->
            val titleWidthFitted = maxLineWidth(titleLayout)
            // The badge follows the widest title line, capped at the wrap width, and shares the
            // first line's baseline.
            val effectiveTitleWidth = titleWidthFitted.coerceAtMost(titleMaxW)
            val badgeStartX = textStartX + effectiveTitleWidth + pickupBadgeSpace
            val badgeBaseline = textStartY + firstLineBaseline(titleLayout)
            canvas.drawText(badgeText, badgeStartX, badgeBaseline, pickupBadgePaint)
        }

        var yPos = textStartY + titleLayout.height.toFloat()
        placeLayout?.let {
            yPos += 4
            drawStaticLayout(canvas, it, textStartX, yPos)
            yPos += it.height.toFloat()
        }
        noteLayout?.let {
            yPos += 7
            drawStaticLayout(canvas, it, textStartX, yPos)
        }

        // QR code
        rc.qrBitmap?.let { qr ->
            qrMetrics?.let { metrics ->
                drawMiniQr(canvas, rc, qr, metrics, contentBox.right - innerPad, contentCenterY)
            }
        }

        // Inner border
        val innerBorderColor = if (rc.isNight) SharePalette.withAlpha(0xFFFFFDF9.toInt(), 0.14f) else SharePalette.DAY_CARD_BORDER
        // The border is drawn after the restore, so it takes the rounded clip path explicitly to
        // follow the card corners.
        drawClippedInnerBorder(canvas, clipPath, innerBorderColor, if (rc.isNight) 0.8f else 0.6f)

        return ShareCardRenderedOutput(outputBitmap, cardW, cardHeight)
    }

    /**
     * Returns the stage height for each photo case so the card can size around it before drawing.
     */
    private fun measureVisualStage(rc: RenderContext, cfg: StageConfig): StageMeasured {
        val cupStickerSize = if (rc.shouldShowCupSticker) rc.req.cupStickerBitmap else null
        // With no photos, a cup sticker stage is at least 186 tall. Otherwise a fixed 148 stage is
        // reserved.
        if (rc.req.photos.isEmpty()) {
            return if (cupStickerSize != null) {
                // For a 296 stage, 296 × 0.56 = 165.76, so the 158 cap wins.
                val maxW = minOf(cfg.stageWidth * 0.56f, 158f)
                StageMeasured(maxOf(186f, measureFlattenedCupTicketSize(cupStickerSize, maxW, 196f).second))
            } else {
                StageMeasured(148f)
            }
        }
        val photo = rc.primarySinglePhoto
        if (!rc.isMultiCollageActive && photo != null) {
            return if (cupStickerSize != null) {
                // 296 × 0.41 = 121.36, so the cup is capped at 114 wide.
                val cupSize = measureFlattenedCupTicketSize(cupStickerSize, minOf(cfg.stageWidth * 0.41f, 114f), 156f)
                val photoBlockHeight = if (photo.isCutout) fitSize(photo.bitmap.width, photo.bitmap.height, cfg.stageWidth * 0.56f, 174f).second
                    else cfg.stageWidth * 0.46f + 7f + 19f
                StageMeasured(maxOf(184f, maxOf(photoBlockHeight + 10f, cupSize.second)))
            } else if (photo.isCutout) {
                val photoSize = fitSize(photo.bitmap.width, photo.bitmap.height, cfg.stageWidth * 0.72f, cfg.singlePhotoHeight)
                StageMeasured(photoSize.second + 10f, 0f, photoSize)
            } else if (cfg.wrapSinglePhotoInPolaroid) {
                val photoSize = cfg.stageWidth - 20f to cfg.singlePhotoHeight
                // The frame adds 9 above the photo and 23 below it, plus 8 and 10 of spacing. At
                // 214 the total is 264.
                StageMeasured(9f + cfg.singlePhotoHeight + 23f + 8f + 10f, 0f, photoSize)
            } else if (cfg.fillSinglePhoto) {
                val photoSize = cfg.stageWidth to cfg.singlePhotoHeight
                StageMeasured(cfg.singlePhotoHeight, 0f, photoSize)
            } else {
                val photoSize = fitSize(photo.bitmap.width, photo.bitmap.height, cfg.stageWidth, cfg.singlePhotoHeight)
                StageMeasured(photoSize.second, 0f, photoSize)
            }
        }
        return if (rc.req.layout == ShareCardLayout.GRID) {
            val collageW = if (cfg.wrapSinglePhotoInPolaroid) cfg.stageWidth - 20f else cfg.stageWidth
            // Using maxOf(1, height) keeps a zero-height bitmap from dividing by zero in the
            // aspect ratio.
            val collageH = ShareCardLayoutMath.computeGridHeight(rc.req.photos.map { it.bitmap.width.toFloat() / maxOf(1, it.bitmap.height) }, collageW)
            val height = if (cfg.wrapSinglePhotoInPolaroid) 9f + collageH + 23f + 8f + 10f else collageH
            StageMeasured(height, collageH)
        } else {
            StageMeasured(measureStackHeight(rc.req.photos) + 8f)
        }
    }

}
