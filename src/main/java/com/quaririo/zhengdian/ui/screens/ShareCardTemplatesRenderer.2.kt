package com.quaririo.zhengdian.ui.screens

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.quaririo.zhengdian.R

object ShareCardTemplatesRenderer {

    private const val TICKET_WIDTH_DP = 332f
    internal const val TICKET_NOTCH_RADIUS = 7.5f
    private const val POLAROID_WIDTH_DP = 332f
    private const val POLAROID_FRAME_WIDTH_DP = 302f
    private const val POLAROID_FRAME_HEIGHT_DP = 240f
    private const val POLAROID_STRIP_HEIGHT_DP = 244f

    private fun renderTicketCard(rc: RenderContext): ShareCardRenderedOutput {
        val night = rc.isNight
        val titleColor = if (night) 0xFFF0E6D6.toInt() else 0xFF382C20.toInt()
        val secondaryTextColor = if (night) 0xFFA8967D.toInt() else 0xFF8A7A63.toInt()
        val footerTextColor = if (night) 0xFF7E6E58.toInt() else 0xFFB1A488.toInt()
        val accentColor = if (night) 0xFFE8915A.toInt() else 0xFFD9722E.toInt()
        val notesAccentColor = if (night) 0xFFCBBBA6.toInt() else 0xFF5C4B38.toInt()
        val dividerColor = if (night) 0xFF3A2E22.toInt() else 0xFFC8B796.toInt()
        val bgColor = if (night) 0xFF1F1812.toInt() else 0xFFEFE3CC.toInt()
        val grainColor = if (night) 0xFFFFF0D2.toInt() else 0xFF6E4A22.toInt()
        val visualStageColor = if (night) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt()
        val cardWidth = TICKET_WIDTH_DP
        val pad = 22f
        val innerWidth = cardWidth - pad * 2

        // ── Measure header (date + meal-action pill) ──
        val actionLabel = rc.context.getString(
            if (rc.req.isDrinkEntry) R.string.action_log_drink else R.string.action_log_a_meal
        )
        val actionLabelPaint = makeTextPaint(11f, rc.fonts.sansMedium, secondaryTextColor)
        val actionTextW = actionLabelPaint.measureText(actionLabel)
        val actionPillH = textLineHeight(actionLabelPaint) + 6f
        val actionPillW = actionTextW + 18f

        val dateRightW = actionPillW
        // Keeps a 6-unit gap before the action pill. The floor of 60 can let a very wide pill
        // overlap the date.
        val dateTextarea = (innerWidth - dateRightW - 6f).coerceAtLeast(60f)
        val dateTextPaint = makeTextPaint(13f, rc.fonts.shike, secondaryTextColor)
        // The result is applied directly as the text size. It shrinks the date to fit beside the
        // pill, but never below minScale.
        val dateFitScale = fitSingleLineTextSize(rc.localizedDateTime, dateTextPaint, dateTextarea, minScale = 0.8f)
        dateTextPaint.textSize = dateFitScale

        val dateH = textLineHeight(dateTextPaint)
        val headerH = maxOf(dateH, actionPillH)

        // ── 可见记录区 ──
        val stageConfig = StageConfig(innerWidth, 204f, false, true, visualStageColor, false)
        val visualMeasured = measureVisualStage(rc, stageConfig)

        // The pickup badge and the cup sticker never show together.
        val badgeText = if (!rc.shouldShowCupSticker) rc.pickupCodeBadgeText else null
        val badgeTextPaint = makeTextPaint(12.5f, rc.fonts.monoHeavy, accentColor)
        val badgeW = badgeText?.let { badgeTextPaint.measureText(it) + 14f } ?: 0f
        val badgeH = badgeText?.let { textLineHeight(badgeTextPaint) + 5f } ?: 0f

        // Reserves the badge width plus an 8-unit gap, so the title wraps short of the badge.
        val titleTextareaW = (innerWidth - (if (badgeW > 0f) badgeW + 8f else 0f)).coerceAtLeast(80f)
        val titlePaint = makeTextPaint(20f, rc.fonts.sansSemibold, titleColor, trackingPt = 0.6f)
        val titleLayout = buildStaticLayout(rc.req.title, titlePaint, titleTextareaW, 2)
        val titleAreaH = maxOf(titleLayout.height.toFloat(), badgeH)

        val notePaint = makeTextPaint(14.5f, rc.fonts.shike, notesAccentColor)
        // The 9-unit indent matches the note's x offset (pad + 9), which leaves room for the
        // 2-wide accent bar.
        val noteTextareaW = (innerWidth - 9f).coerceAtLeast(60f)
        val noteLayout = rc.noteText?.let { noteText ->
            buildStaticLayout(noteText, notePaint, noteTextareaW, 5, 3f)
        }

        // 内容区底部（含顶部留白 22 与底部留白 12），打孔线在其下方
        val headerBottom = headerH + 14f
        // The trailing 22 + 12 are the top padding (added again to visualStageTop when drawing)
        // and the bottom gap. Each term must match the drawing offsets, or content will cross the
        // dashed line.
        val bodyBottom = headerBottom + visualMeasured.height + 14f + titleAreaH +
            (noteLayout?.let { it.height + 8f } ?: 0f) + 22f + 12f
        // The notch centre sits one notch radius (7.5) below the body, and footerTop adds another
        // 7.5, so the footer starts below the notch. E.g. headerH 20, stage 204, title 52, no
        // note: bodyBottom 338, notchY 345.5, footerTop 353.
        val notchY = bodyBottom + 7.5f

        // ── 公共页脚测量 ──
        val qrMetrics = measureMiniQr(rc, secondaryTextColor)
        val qrAreaW = qrMetrics?.let { it.width + 10f } ?: 0f
        // Reserves the QR width plus a 10-unit gap on the right of the footer.
        val footerContentW = (cardWidth - pad * 2 - qrAreaW).coerceAtLeast(80f)

        val placePaint = makeTextPaint(12f, rc.fonts.sansMedium, secondaryTextColor)
        val placeLayout = rc.req.place.takeIf { it.isNotEmpty() }?.let {
            buildStaticLayout(it, placePaint, footerContentW, 1)
        }

        val brandLabel = rc.context.getString(R.string.app_name)
        val brandPaint = makeTextPaint(11f, rc.fonts.shike, accentColor)
        val brandW = brandPaint.measureText(brandLabel) + 11f
        val brandH = textLineHeight(brandPaint) + 3f

        val footerCenterPaint = makeTextPaint(12f, rc.fonts.shike, footerTextColor)
        val footerLabel = rc.context.getString(R.string.share_personal_food_journal)
        val footerCenterLayout = buildStaticLayout(
            footerLabel, footerCenterPaint,
            (footerContentW - brandW - 7f).coerceAtLeast(40f), 1
        )

        val footerLineH = maxOf(brandH, footerCenterLayout.height.toFloat())
        // 文字列表高
        val textColumnH = (placeLayout?.let { it.height + 6f } ?: 0f) + footerLineH
        val footerBlockH = maxOf(textColumnH, qrMetrics?.height ?: 0f)

        // ── 最终卡片高度 ──
        val footerTop = bodyBottom + 15f // 打孔后间距
        // Footer padding is 10 above and 18 below. footerCenterY uses the same 10.
        val cardHeight = footerTop + (footerBlockH + 10f + 18f) // 页脚上下padding

        // ── 渲染 ──
        val cardPath = buildTicketCardPath(cardWidth, cardHeight, 16f, TICKET_NOTCH_RADIUS, notchY)
        val bitmap = allocateOutputBitmap(cardWidth, cardHeight)
        val canvas = Canvas(bitmap)
        // Every coordinate below is in card units; the canvas multiplies them by 3 when drawing
        // into the bitmap.
        canvas.scale(3f, 3f)

        canvas.save()
        // Only the background and grain are clipped to the notched outline. Later content is drawn
        // unclipped, so it has to stay inside the padding.
        canvas.clipPath(cardPath)
        canvas.drawColor(bgColor)
        drawPaperGrainDots(canvas, cardWidth, cardHeight, grainColor)
        canvas.restore()

        // ── 记录时间行：左侧完整日期 + 右侧动作 pill ──
        val paddingY = pad
        val headerCenterY = headerH / 2f + paddingY
        drawSingleLineText(canvas, rc.localizedDateTime, pad, headerCenterY, dateTextPaint)

        val actionPillRight = pad + innerWidth
        val actionPillRadius = actionPillH / 2f
        val actionPillRect = RectF(
            actionPillRight - actionPillW, headerCenterY - actionPillRadius,
            actionPillRight, headerCenterY + actionPillRadius
        )
        val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = SharePalette.withAlpha(titleColor, if (night) 0.08f else 0.06f)
        }
        canvas.drawRoundRect(actionPillRect, actionPillRadius, actionPillRadius, pillPaint)
        drawCenteredText(
            canvas, actionLabel, actionPillRect.centerX(), actionPillRect.centerY(), actionLabelPaint,
        )

        // ── 可见记录区 ── (stage → title+badge → note)
        val visualStageTop = headerBottom + paddingY
        drawVisualStage(canvas, rc, stageConfig, visualMeasured, cardWidth / 2f, visualStageTop)
        var cursorY = visualStageTop + (visualMeasured.height + 14f)

        drawStaticLayout(canvas, titleLayout, pad, cursorY)
        if (badgeText != null) {
            val baseline = firstLineBaseline(titleLayout)
            // Aligns the badge text baseline with the title's first baseline, nudged 2.5 up. The
            // clamp keeps the badge from rising above the title's top.
            val badgeTopOffset = baseline - textBaselineOffset(badgeTextPaint) - 2.5f
            val adjustedBadgeTop = badgeTopOffset.coerceAtLeast(0f) + cursorY
            val badgeRect = RectF(
                pad + innerWidth - badgeW, adjustedBadgeTop,
                pad + innerWidth, adjustedBadgeTop + badgeH
            )
            val badgeRadius = badgeH / 2f
            val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = SharePalette.withAlpha(accentColor, if (night) 0.16f else 0.11f)
            }
            canvas.drawRoundRect(badgeRect, badgeRadius, badgeRadius, badgePaint)
            drawCenteredText(
                canvas, badgeText, badgeRect.centerX(), badgeRect.centerY(), badgeTextPaint,
            )
        }
        cursorY += titleAreaH

        if (noteLayout != null) {
            cursorY += 8f
            // 左侧色条
            val accentBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = SharePalette.withAlpha(accentColor, if (night) 0.56f else 0.48f)
            }
            canvas.drawRoundRect(
                RectF(pad, cursorY + 1f, pad + 2f, noteLayout.height + cursorY - 1f),
                1f, 1f, accentBarPaint
            )
            drawStaticLayout(canvas, noteLayout, pad + 9f, cursorY)
        }

        // ── 分隔虚线 (打孔处) ──
        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = dividerColor
            style = Paint.Style.STROKE
            strokeWidth = if (night) 1.25f else 1.15f
            strokeCap = Paint.Cap.ROUND
            pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
        }
        canvas.drawLine(12f, notchY, cardWidth - 12f, notchY, dividerPaint)

        // ── 页脚：左侧文字，右侧二维码 ──
        val footerCenterY = footerTop + 10f + footerBlockH / 2f
        // The text column is centred on the same line as the QR, whichever of the two is taller.
        var textColumnY = footerCenterY - textColumnH / 2f

        if (placeLayout != null) {
            drawStaticLayout(canvas, placeLayout, pad, textColumnY)
            textColumnY += placeLayout.height + 6f
        }
        val footerLineCenterY = textColumnY + footerLineH / 2f
        val brandHalfH = brandH / 2f
        val brandRight = pad + brandW
        val brandRect = RectF(pad, footerLineCenterY - brandHalfH, brandRight, brandHalfH + footerLineCenterY)
        // save/restore limits the -3° tilt to the brand stamp. The footer label after it stays
        // level.
        canvas.save()
        canvas.rotate(-3f, brandRect.centerX(), brandRect.centerY())
        val brandBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.1f
            color = SharePalette.withAlpha(accentColor, 0.78f)
        }
        canvas.drawRoundRect(brandRect, 4f, 4f, brandBorderPaint)
        drawCenteredText(
            canvas, brandLabel, brandRect.centerX(), brandRect.centerY(), brandPaint,
        )
        canvas.restore()
        drawStaticLayout(
            canvas, footerCenterLayout, brandRight + 7f,
            footerLineCenterY - footerCenterLayout.height / 2f
        )

        if (rc.qrBitmap != null && qrMetrics != null) {
            drawMiniQr(canvas, rc, rc.qrBitmap, qrMetrics, pad + innerWidth, footerCenterY)
        }

        // ── Inner Border ── (after all content)
        drawClippedInnerBorder(
            canvas, cardPath,
            if (night) SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.14f) else SharePalette.DAY_CARD_BORDER,
            borderWidth = if (night) 1.0f else 0.6f
        )

        // The last value is the notch position as a fraction of card height, e.g. 345.5 / 420 ≈
        // 0.82.
        return ShareCardRenderedOutput(bitmap, cardWidth, cardHeight, notchY / cardHeight)
    }

    // ====================================================================
    // Polaroid Card
    // ====================================================================

    private fun renderPolaroidCard(rc: RenderContext): ShareCardRenderedOutput {
        val n = rc.isNight
        val frameBgColor = if (n) 0xFF251D17.toInt() else 0xFFFFFDF9.toInt()
        val visualStripColor = if (n) 0xFF1B1510.toInt() else 0xFFF4EFE4.toInt()
        val titleColor = if (n) 0xFFF0E6D6.toInt() else 0xFF382C20.toInt()
        val captionDateColor = if (n) 0xFFA8967D.toInt() else 0xFF8A7A63.toInt()
        val noteAccentColor = if (n) 0xFFCBBBA6.toInt() else 0xFF6B5844.toInt()
        val footerTextColor = if (n) 0xFF8E7D68.toInt() else 0xFFB1A488.toInt()
        val accentColor = if (n) 0xFFE8915A.toInt() else 0xFFD9722E.toInt()
        val visualStageColor = if (n) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt()

        val pad = 15f               // frame pad
        // 302 + 2 × 15 pad = 332, the full card width. The frame and constants must change
        // together.
        val innerWidth = POLAROID_FRAME_WIDTH_DP

        // ── 测量照片区域 ──
        val primarySinglePhoto = rc.primarySinglePhoto
        // Only a single non-cutout photo counts, with no collage and no cup sticker. It gets the
        // fixed 266-unit height and no strip colour.
        val isRealPhoto = !rc.isMultiCollageActive && primarySinglePhoto != null &&
            !primarySinglePhoto.isCutout && !rc.shouldShowCupSticker
        val isGridCollage = rc.isMultiCollageActive && rc.req.layout == ShareCardLayout.GRID

        val preferHeight = if (isRealPhoto) 266f else POLAROID_FRAME_HEIGHT_DP
        val stageConfig = StageConfig(innerWidth, preferHeight, isRealPhoto, false, visualStageColor, true)
        val stageMeasured = measureVisualStage(rc, stageConfig)

        // A grid collage takes exactly its measured height. Other visuals get at least 244, with
        // 14 units of margin above and below the stage.
        val photoAreaH = if (isRealPhoto) 266f else if (isGridCollage) stageMeasured.height else maxOf(POLAROID_STRIP_HEIGHT_DP, stageMeasured.height + 28f)

        // ── pickup 编号预计算 ──
        val qrMetrics = measureMiniQr(rc, captionDateColor)
        val qrAreaW = qrMetrics?.let { it.width + 12f } ?: 0f
        // Subtracts 4 units of inset on each side plus the QR column. The QR is drawn at cardWidth
        // - pad - 4, which mirrors the caption's left edge at pad + 4.
        val captionTextareaW = (innerWidth - 8f - qrAreaW).coerceAtLeast(80f)
        val badgeText = if (!rc.shouldShowCupSticker) rc.pickupCodeBadgeText else null
        val polaMonoPaint = makeTextPaint(11.5f, rc.fonts.monoHeavy, accentColor)
        // The badge width includes its 8-unit gap from the title. The title's width is reduced by
        // that amount.
        val badgeTextW = badgeText?.let { polaMonoPaint.measureText(it) + 8f } ?: 0f
        val actualTitleW = (captionTextareaW - badgeTextW).coerceAtLeast(60f)

        val titlePaint = makeTextPaint(18.5f, rc.fonts.sansSemibold, titleColor, trackingPt = 0.8f)
        val titleLayout = buildStaticLayout(rc.req.title, titlePaint, actualTitleW, 2)

        val placePaint = makeTextPaint(12f, rc.fonts.sansRegular, captionDateColor)
        val placeLayout = rc.req.place.takeIf { it.isNotEmpty() }?.let { buildStaticLayout(it, placePaint, captionTextareaW, 1) }

        val notePaint = makeTextPaint(14.5f, rc.fonts.shike, noteAccentColor)
        val noteLayout = rc.noteText?.let { buildStaticLayout(it, notePaint, captionTextareaW, 5, 2.5f) }

        val dateLabel = rc.dateShortPosix + " · " + rc.context.getString(R.string.app_name)
        val datePaint = makeTextPaint(12.5f, rc.fonts.shike, footerTextColor)
        val dateLayout = buildStaticLayout(dateLabel, datePaint, captionTextareaW, 1)

        // ── 信息区高度 ──
        var captionH = titleLayout.height.toFloat()
        if (placeLayout != null) captionH += placeLayout.height + 5f
        if (noteLayout != null) captionH += noteLayout.height + 9f   // 批注紧随地点
        captionH += dateLayout.height + 11f // 日期紧随批注(无批注时紧随地点)
        // The info area is as tall as the taller of the text block and the QR.
        val newFrameInfoH = maxOf(captionH, qrMetrics?.height ?: 0f)

        val photoTop = 15f
        val photoBottom = photoAreaH + photoTop
        // E.g. a real photo with captionH 100: photoBottom 281, captionBottom 399, cardHeight 421.
        val captionBottom = 18f + photoBottom + newFrameInfoH
        val cardHeight = captionBottom + 22f
        val cardWidth = POLAROID_WIDTH_DP

        val cardPath = Path().apply {
            addRoundRect(
                RectF(0f, 0f, cardWidth, cardHeight),
                10f, 10f, Path.Direction.CW
            )
        }

        val bitmap = allocateOutputBitmap(cardWidth, cardHeight)
        val canvas = Canvas(bitmap)
        canvas.scale(3f, 3f)

        // ── Frame Background ──
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = frameBgColor }
        canvas.drawPath(cardPath, framePaint)

        // ── 内照片 ──
        val photoRect = RectF(pad, photoTop, pad + innerWidth, photoBottom)
        val photoClipPath = Path().apply {
            addRoundRect(photoRect, 3.5f, 3.5f, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(photoClipPath)
        // Real photos and grid collages fill the clip area themselves, so only other visuals get
        // the strip background.
        if (!isRealPhoto && !isGridCollage) {
            canvas.drawColor(visualStripColor)
        }

        drawVisualStage(
            canvas, rc, stageConfig,
            stageMeasured, cardWidth / 2f, photoRect.centerY() - stageMeasured.height / 2f
        )
        canvas.restore()

        // Inner border
        val innerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = if (n) SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.08f) else SharePalette.withAlpha(0xFF382C20.toInt(), 0.06f)
        }
        canvas.drawRoundRect(photoRect, 3.5f, 3.5f, innerBorderPaint)

        // ── Caption Text ──
        // 标题+编号居左，QR 固定右侧；文字块与 QR 底部对齐
        var cy = captionBottom - captionH

        drawStaticLayout(canvas, titleLayout, pad + 4f, cy)
        if (badgeText != null) {
            canvas.drawText(
                badgeText,
                minOf(maxLineWidth(titleLayout), actualTitleW) + (pad + 4f) + 8f,
                firstLineBaseline(titleLayout) + cy,
                polaMonoPaint
            )
        }
        cy += titleLayout.height
        if (placeLayout != null) { cy += 5f; drawStaticLayout(canvas, placeLayout, pad + 4f, cy); cy += placeLayout.height }
        if (noteLayout != null) { cy += 9f; drawStaticLayout(canvas, noteLayout, pad + 4f, cy); cy += noteLayout.height }
        cy += 11f; drawStaticLayout(canvas, dateLayout, pad + 4f, cy)
        if (rc.qrBitmap != null && qrMetrics != null) {
            val qrCenterY = captionBottom - qrMetrics.height / 2f
            drawMiniQr(canvas, rc, rc.qrBitmap, qrMetrics, cardWidth - pad - 4f, qrCenterY)
        }

        // ── Inner Border ── (after all content)
        drawClippedInnerBorder(
            canvas, cardPath,
            if (n) SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.12f) else SharePalette.DAY_CARD_BORDER,
            borderWidth = if (n) 0.8f else 0.6f
        )

        // The Polaroid has no notch, so no fraction is passed.
        return ShareCardRenderedOutput(bitmap, cardWidth, cardHeight)
    }
}
