package com.quaririo.zhengdian.ui.screens

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import com.quaririo.zhengdian.R
import java.util.Locale
import kotlin.math.max

/**
 * Draws the share card templates onto bitmaps.
 */
object ShareCardTemplatesRenderer {

    /**
     * Every section is measured before anything is drawn, because the bitmap can only be allocated
     * once the full height is known. The drawing cursor below must then advance by exactly the
     * same amounts, in the same order, as the sum in totalHeight.
     */
    private fun renderReceiptCard(rc: RenderContext): ShareCardRenderedOutput {
        val width = 332f
        val padX = 20f
        val innerWidth = width - padX * 2

        val night = rc.isNight
        val cardBg = if (night) 0xFF231B15.toInt() else 0xFFF8F5EE.toInt()
        val textColor = if (night) 0xFFF0E6D6.toInt() else 0xFF26201A.toInt()
        val separatorColor = if (night) 0xFF524335.toInt() else 0xFF382C20.toInt()
        val dashColor = if (night) 0xFF524335.toInt() else 0xFFB9AD9B.toInt()
        val secondaryText = if (night) 0xFFA8967D.toInt() else 0xFF5E5347.toInt()
        val metaText = if (night) 0xFFA8967D.toInt() else 0xFF7C7064.toInt()
        val miniQrForeground = if (night) 0xFFA8967D.toInt() else 0xFF6E6256.toInt()
        val quoteColor = if (night) 0xFFCBBBA6.toInt() else 0xFF4B3E31.toInt()
        val pickupCodeColor = if (night) 0xFFE8915A.toInt() else 0xFFD9722E.toInt()
        val thankAccent = if (night) 0xFF7E6E58.toInt() else 0xFF8C8072.toInt()
        val stageTint = if (night) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt()

        val headerText = rc.context.getString(R.string.share_receipt_header)
        val headerTracking = 3.2f
        val headerPaint = makeTextPaint(
            sizePt = 15.5f,
            typeface = rc.fonts.sansBold,
            color = textColor,
            trackingPt = headerTracking,
        )
        val headerH = textLineHeight(headerPaint)
        val subTitle = "ZHENGDIAN · PERSONAL FOOD LOG"
        val subPaint = makeTextPaint(9f, rc.fonts.monoMedium, metaText, trackingPt = 0.9f)
        val subH = textLineHeight(subPaint)
        val headerGap = 4f
        val subGap = 6f
        val ruleBlockH = 4f
        val placeText = rc.req.place
            .takeIf { it.isNotEmpty() }
            ?.let { "PLACE: $it" }
        val placePaint = makeTextPaint(10.5f, rc.fonts.monoMedium, secondaryText)
        // The date row is drawn with the place line's paint.
        val dateRowH = textLineHeight(placePaint)
        val placeLayout = placeText?.let { buildStaticLayout(it, placePaint, innerWidth, 1) }
        // The 3-unit gap and the place line count only when a place is set. This must match the
        // conditional draw after the date row.
        val dateH = dateRowH + (placeLayout?.let { it.height + 3f } ?: 0f)
        val mediaCfg = StageConfig(
            width = innerWidth,
            maxHeight = 184f,
            hasOuterStroke = true,
            isLiquidMediaComponent = false,
            accentColor = stageTint,
            withReceiptGrain = false,
        )
        val mediaMeasured = measureVisualStage(rc, mediaCfg)

        val normalizedCodeInput = rc.normalizedPickupCode
        val pickupCode = normalizedCodeInput
            ?: "× ${String.format(Locale.US, "%02d", rc.req.photos.size.coerceAtLeast(1))}"
        val pickupPaint = makeTextPaint(
            sizePt = if (rc.normalizedPickupCode != null) 20f else 15.5f,
            typeface = if (rc.normalizedPickupCode != null) rc.fonts.monoHeavy else rc.fonts.monoBold,
            color = pickupCodeColor,
        )
        val pickupWidth = pickupPaint.measureText(pickupCode)
        val pickupHeight = textLineHeight(pickupPaint)
        val titleGap = 8f
        // The title wraps in the space the pickup code leaves free. Example: 292 - 60 - 8 = 224.
        // The 80 floor holds even when the code is wider than 212.
        val titleWidth = (innerWidth - pickupWidth - titleGap).coerceAtLeast(80f)
        val titlePaint = makeTextPaint(17.5f, rc.fonts.sansBold, textColor, trackingPt = 0.4f)
        val titleLayout = buildStaticLayout(rc.req.title, titlePaint, titleWidth, 2)
        // The pickup code sits on the title's first baseline, so the block must be tall enough for
        // either one.
        val titleBlockH = max(titleLayout.height.toFloat(), pickupHeight)

        val specPaint = makeTextPaint(11f, rc.fonts.sansMedium, miniQrForeground)
        val specLayout = rc.pickupSpecText?.let { spec ->
            buildStaticLayout(
                rc.context.getString(R.string.share_spec_fmt, spec),
                specPaint,
                innerWidth,
                2,
            )
        }
        val notePaint = makeTextPaint(14.5f, rc.fonts.shike, quoteColor)
        val noteLayout = rc.noteText
            ?.let { "“${it}”" }
            ?.let {
                buildStaticLayout(
                    it,
                    notePaint,
                    innerWidth,
                    5,
                    2.5f,
                )
            }

        // These offsets (5 before the spec, 8 before the note) must match the offsets used when
        // the body is drawn.
        var bodyH = titleBlockH
        specLayout?.let { bodyH += it.height + 5f }
        noteLayout?.let { bodyH += it.height + 8f }

        val qrMetrics = measureMiniQr(rc, miniQrForeground)
        val miniQrGap = 10f
        // The footer text leaves room for the mini QR plus its gap on the right. It falls back to
        // the full inner width when there is no QR.
        val footerTextW = (innerWidth - (qrMetrics?.let { it.width + miniQrGap } ?: 0f)).coerceAtLeast(80f)
        val footerTitlePaint = makeTextPaint(12f, rc.fonts.shike, secondaryText)
        val footerTitle = "${rc.context.getString(R.string.app_name)} · ${rc.context.getString(R.string.share_personal_food_journal)}"
        val footerTitleLayout = buildStaticLayout(footerTitle, footerTitlePaint, footerTextW, 1)
        val thankYouPaint = makeTextPaint(8.5f, rc.fonts.monoMedium, thankAccent, trackingPt = 0.6f)
        val thankYouLayout = buildStaticLayout(
            "THANK YOU FOR EATING WELL",
            thankYouPaint,
            footerTextW,
            1,
        )
        val footerTextH = footerTitleLayout.height + 3f + thankYouLayout.height
        // The text stack and the QR are both centered on one midline, so the footer takes the
        // taller of the two.
        val footerH = max(footerTextH, qrMetrics?.height ?: 0f)

        val topPadding = 19f
        val bottomPadding = 19f
        val sectionGap = 10f
        val dashH = 3f

        // This sum mirrors the cursor steps below one for one: topPadding, header, sub, rules,
        // date, three dashed sections, then footer. If a gap is added or removed here without
        // changing the drawing, content is cut off or a blank band is left at the bottom.
        val totalHeight = headerH + headerGap + subH + subGap + ruleBlockH +
            topPadding + sectionGap + dateH +
            sectionGap + dashH + sectionGap + mediaMeasured.height +
            sectionGap + dashH + sectionGap + bodyH +
            sectionGap + dashH + sectionGap + footerH +
            bottomPadding

        // This path is built from the final height. It serves both as the filled background shape
        // and as the border outline, so its two uses always line up.
        val zigZagClipPath = buildZigZagReceiptPath(width, totalHeight)
        val receiptBitmap = allocateOutputBitmap(width, totalHeight)
        val receiptCanvas = Canvas(receiptBitmap)
        // The canvas is scaled by 3, so every coordinate below stays in the 332-wide card units.
        val scale = 3f
        receiptCanvas.scale(scale, scale)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cardBg }
        // Only the zigzag shape is filled, which leaves the torn edges outside the background.
        receiptCanvas.drawPath(zigZagClipPath, bgPaint)

        var cursor = topPadding
        drawCenteredText(receiptCanvas, headerText, width / 2f, cursor + headerH / 2f, headerPaint)
        cursor += headerH + headerGap

        drawCenteredText(receiptCanvas, subTitle, width / 2f, cursor + subH / 2f, subPaint)
        cursor += subH + subGap

        // Double rule under the header.
        val ruleTopPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = separatorColor }
        val ruleY = cursor
        // Two 1-unit rules, 3 apart, fill the 4-unit ruleBlockH exactly.
        receiptCanvas.drawRect(padX, ruleY, padX + innerWidth, ruleY + 1f, ruleTopPaint)
        receiptCanvas.drawRect(padX, ruleY + 3f, padX + innerWidth, ruleY + 4f, ruleTopPaint)
        cursor += ruleBlockH + sectionGap

        val leftPosix = "DATE: ${rc.dateOnlyPosix}"
        val rightPosix = "TIME: ${rc.timeOnlyPosix}"
        val dateMidY = cursor + dateRowH / 2f
        drawSingleLineText(receiptCanvas, leftPosix, padX, dateMidY, placePaint)
        val rightW = placePaint.measureText(rightPosix)
        // The time is right-aligned by its measured width, so its end lands on the inner right
        // edge.
        drawSingleLineText(receiptCanvas, rightPosix, padX + innerWidth - rightW, dateMidY, placePaint)
        cursor += dateRowH
        if (placeLayout != null) {
            drawStaticLayout(receiptCanvas, placeLayout, padX, cursor + 3f)
            cursor += 3f + placeLayout.height
        }
        cursor += sectionGap
        // The dash is centered in its 3-unit band (1.5 = dashH / 2).
        drawReceiptDash(receiptCanvas, padX, padX + innerWidth, cursor + 1.5f, dashColor)
        cursor += dashH + sectionGap
        drawVisualStage(receiptCanvas, rc, mediaCfg, mediaMeasured, width / 2f, cursor)

        val stageRect = RectF(padX, cursor, padX + innerWidth, cursor + mediaMeasured.height)
        val usesSinglePhoto = !rc.isMultiCollageActive && rc.primarySinglePhoto != null
        // A cutout photo or the cup sticker counts as transparent, so the frame below is skipped
        // for it.
        val isTransparentSingle = usesSinglePhoto &&
            (rc.primarySinglePhoto?.isCutout == true || rc.shouldShowCupSticker)
        // Only an opaque single photo gets a thin frame.
        if (usesSinglePhoto && !isTransparentSingle) {
            receiptCanvas.drawRoundRect(
                stageRect,
                4f,
                4f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 1f
                    color = if (night) {
                        SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.14f)
                    } else {
                        SharePalette.withAlpha(0xFF382C20.toInt(), 0.16f)
                    }
                },
            )
        }
        cursor += mediaMeasured.height + sectionGap
        drawReceiptDash(receiptCanvas, padX, padX + innerWidth, cursor + 1.5f, dashColor)
        cursor += dashH + sectionGap

        drawStaticLayout(receiptCanvas, titleLayout, padX, cursor)
        receiptCanvas.drawText(
            pickupCode,
            padX + innerWidth - pickupWidth,
            cursor + firstLineBaseline(titleLayout),
            pickupPaint,
        )
        cursor += titleBlockH

        specLayout?.let {
            drawStaticLayout(receiptCanvas, it, padX, cursor + 5f)
            cursor += 5f + it.height
        }
        noteLayout?.let {
            drawStaticLayout(receiptCanvas, it, padX, cursor + 8f)
            cursor += 8f + it.height
        }
        cursor += sectionGap
        drawReceiptDash(receiptCanvas, padX, padX + innerWidth, cursor + 1.5f, dashColor)
        cursor += dashH + sectionGap

        val footerTop = cursor
        val footerMid = footerTop + footerH / 2f
        // The title and thank-you lines are centered as one stack on footerMid. The same 3-unit
        // gap is used as in footerTextH.
        drawStaticLayout(receiptCanvas, footerTitleLayout, padX, footerMid - footerTextH / 2f)
        drawStaticLayout(receiptCanvas, thankYouLayout, padX, footerMid - footerTextH / 2f + footerTitleLayout.height + 3f)
        if (rc.qrBitmap != null && qrMetrics != null) {
            // The QR is anchored at the inner right edge and vertically centered on footerMid.
            drawMiniQr(receiptCanvas, rc, rc.qrBitmap!!, qrMetrics, padX + innerWidth, footerMid)
        }

        drawClippedInnerBorder(
            canvas = receiptCanvas,
            shapePath = zigZagClipPath,
            color = if (night) {
                SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.12f)
            } else {
                SharePalette.DAY_CARD_BORDER
            },
            borderWidth = if (night) 0.8f else 0.6f,
        )

        return ShareCardRenderedOutput(
            bitmap = receiptBitmap,
            widthDp = width,
            heightDp = totalHeight,
        )
    }

    /**
     * This card follows the same measure-then-draw pattern, but inside a rounded rectangle instead
     * of a zigzag edge.
     */
    private fun renderDarkroomCard(rc: RenderContext): ShareCardRenderedOutput {
        val width = 332f
        val padX = 18f

        val night = rc.isNight
        val cardBg = if (night) 0xFF1F1812.toInt() else 0xFFF4ECE0.toInt()
        val stageBg = if (night) 0xFF2C221A.toInt() else 0xFFE8DEC9.toInt()
        val textColor = if (night) 0xFFF0E6D6.toInt() else 0xFF382C20.toInt()
        val labelColor = if (night) 0xFFA8967D.toInt() else 0xFF8A7A63.toInt()
        val footerTextColor = if (night) 0xFF8A7862.toInt() else 0xFF8A7A63.toInt()
        val quoteColor = if (night) 0xFFCBBBA6.toInt() else 0xFF5C4B38.toInt()
        val pickupColor = if (night) 0xFFE8915A.toInt() else 0xFFD9722E.toInt()
        val stageTint = if (night) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt()

        val sprocketColor = if (night) {
            SharePalette.withAlpha(0xFFA8967D.toInt(), 0.75f)
        } else {
            SharePalette.withAlpha(0xFF7D6B55.toInt(), 0.85f)
        }

        val headerInk = "ZHENGDIAN · 400"
        val kicker = rc.context.getString(
            if (night) R.string.share_late_night_log else R.string.share_film_journal,
        )

        val headerLetterSpacing = 1.4f
        val headerPaint = makeTextPaint(9.5f, rc.fonts.monoMedium, sprocketColor, trackingPt = headerLetterSpacing)
        // The header band is never shorter than 7, whatever the font metrics are.
        val headerH = max(7f, textLineHeight(headerPaint))

        val mediaBorderInset = 12f
        val mediaCfg = StageConfig(
            width = width - padX * 2 - mediaBorderInset * 2,
            maxHeight = 204f,
            hasOuterStroke = true,
            isLiquidMediaComponent = false,
            accentColor = stageTint,
            withReceiptGrain = false,
        )
        val mediaMeasured = measureVisualStage(rc, mediaCfg)
        val caption = rc.filmStampPosix
        val captionHeight = 22f
        // The stage holds the media, a 22-unit caption band and an inset above and below. Example:
        // 204 + 12 + 22 + 12 = 250.
        val mediaContentH = mediaMeasured.height + mediaBorderInset + captionHeight + mediaBorderInset

        // No pickup badge while the cup sticker is shown.
        val code = if (!rc.shouldShowCupSticker) rc.pickupCodeBadgeText else null
        val codePaint = makeTextPaint(12f, rc.fonts.monoBold, pickupColor)
        val codeGap = 8f
        // codeW already includes the gap so the title width can subtract both at once. The draw
        // position adds the gap back so the code ends at width - padX.
        val codeW = if (code != null) codePaint.measureText(code) + codeGap else 0f

        val titleW = (width - padX * 2 - codeW).coerceAtLeast(80f)
        val titlePaint = makeTextPaint(
            sizePt = 19.5f,
            typeface = rc.fonts.sansSemibold,
            color = textColor,
            trackingPt = 0.6f,
        )
        val titleLayout = buildStaticLayout(rc.req.title, titlePaint, titleW, 2)

        val notePaint = makeTextPaint(14.5f, rc.fonts.shike, quoteColor)
        val noteLayout = rc.noteText
            ?.let { buildStaticLayout(it, notePaint, width - padX * 2, 5, 3f) }

        val bodyH = titleLayout.height + (noteLayout?.let { it.height + 7f } ?: 0f)

        val qrMetrics = measureMiniQr(rc, labelColor)
        val qrGap = 10f
        val footerW = (width - padX * 2 - (qrMetrics?.let { it.width + qrGap } ?: 0f)).coerceAtLeast(80f)
        val placeText = rc.req.place.takeIf { it.isNotEmpty() }
        val footerLine = placeText?.let {
            buildStaticLayout(it, makeTextPaint(12f, rc.fonts.sansRegular, labelColor), footerW, 1)
        }
        val brandInk = "${rc.context.getString(R.string.app_name)} · $kicker"
        val brandPaint = makeTextPaint(12.5f, rc.fonts.shike, footerTextColor)
        val brandLayout = buildStaticLayout(brandInk, brandPaint, footerW, 1)
        val footerTextH = (footerLine?.let { it.height + 4f } ?: 0f) + brandLayout.height
        val footerH = max(footerTextH, qrMetrics?.height ?: 0f)

        val headerTitleGap = 13f
        val contentGap = 13f
        val ruleGap = 13f
        // The 18s are the top and bottom margins, and the 1 is the rule between the body and the
        // footer. The order here must match the y steps below.
        val totalHeight = headerH + 18f + headerTitleGap + mediaContentH + contentGap + bodyH +
            ruleGap + 1f + ruleGap + footerH + 18f

        val cornerRadius = 15f
        val stageRadius = 9f
        val clip = Path().apply {
            addRoundRect(
                RectF(0f, 0f, width, totalHeight),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW,
            )
        }
        val darkroomOutputBitmap = allocateOutputBitmap(width, totalHeight)
        val SubmissionCanvas = Canvas(darkroomOutputBitmap)
        val scale = 3f
        SubmissionCanvas.scale(scale, scale)

        // The clip covers only the background fill and the glow. After restore, later drawing is
        // not clipped to the rounded shape.
        SubmissionCanvas.save()
        SubmissionCanvas.clipPath(clip)
        SubmissionCanvas.drawColor(cardBg)
        // Soft radial glow in the upper part of the card.
        val ambientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val ambientColor = if (night) {
            SharePalette.withAlpha(0xFFE8915A.toInt(), 0.09f)
        } else {
            SharePalette.withAlpha(0xFFFFFDF8.toInt(), 0.55f)
        }
        // The glow is centered at 28% of the card height with a fixed radius of 210, so on taller
        // cards it stays in the upper part.
        ambientPaint.shader = RadialGradient(
            width / 2f,
            totalHeight * 0.28f,
            210f,
            intArrayOf(ambientColor, Color.TRANSPARENT),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        SubmissionCanvas.drawRect(0f, 0f, width, totalHeight, ambientPaint)
        SubmissionCanvas.restore()

        // The sprocket groups and the header text share one centerline, 18 below the top.
        val stripY = headerH / 2f + 18f
        val stripLeftX = 20f
        // The fixed x positions assume the 332-wide card.
        val stripRightX = 263f
        drawSprocketGroup(SubmissionCanvas, stripLeftX, stripY, night)
        drawCenteredText(SubmissionCanvas, headerInk, width / 2f, stripY, headerPaint)
        drawSprocketGroup(SubmissionCanvas, stripRightX, stripY, night)

        val stageTop = headerH + headerTitleGap + 18f
        val stageRect = RectF(padX, stageTop, width - padX, stageTop + mediaContentH)
        val stagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = stageBg }
        SubmissionCanvas.drawRoundRect(stageRect, stageRadius, stageRadius, stagePaint)

        // The media starts one inset below the stage top. The caption band lies under it, inside
        // the stage.
        drawVisualStage(SubmissionCanvas, rc, mediaCfg, mediaMeasured, width / 2f, stageRect.top + mediaBorderInset)

        val stampPaint = makeTextPaint(
            sizePt = 11f,
            typeface = rc.fonts.monoSemibold,
            color = if (night) 0xFFE8915A.toInt() else 0xFFD9722E.toInt(),
            trackingPt = 0.8f,
        )
        val stampW = stampPaint.measureText(caption)
        val stampH = textLineHeight(stampPaint)
        // The stamp sits in the stage's bottom-right corner inside the inset. It is 12 wider and 4
        // taller than its text.
        val stampRect = RectF(
            stageRect.right - mediaBorderInset - (stampW + 12f),
            stageRect.bottom - mediaBorderInset - (stampH + 4f),
            stageRect.right - mediaBorderInset,
            stageRect.bottom - mediaBorderInset,
        )
        val stampRectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (night) {
                SharePalette.withAlpha(0xFF16100C.toInt(), 0.65f)
            } else {
                SharePalette.withAlpha(0xFFF4ECE0.toInt(), 0.88f)
            }
            // The shadow acts as a halo tinted with the pickup color, and it is stronger at night.
            setShadowLayer(4f, 0f, 0f, SharePalette.withAlpha(pickupColor, if (night) 0.45f else 0.18f))
        }
        SubmissionCanvas.drawRoundRect(stampRect, 4f, 4f, stampRectPaint)

        if (!night) {
            val innerStamp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 0.6f
                color = SharePalette.withAlpha(0xFFD9722E.toInt(), 0.22f)
            }
            SubmissionCanvas.drawRoundRect(stampRect, 4f, 4f, innerStamp)
        }

        drawCenteredText(SubmissionCanvas, caption, stampRect.centerX(), stampRect.centerY(), stampPaint)

        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = SharePalette.withAlpha(textColor, 0.08f)
        }
        SubmissionCanvas.drawRoundRect(stageRect, stageRadius, stageRadius, borderPaint)

        // Body content starts one contentGap below the stage, matching the totalHeight order.
        var y = stageTop + (mediaContentH + contentGap)
        drawStaticLayout(SubmissionCanvas, titleLayout, padX, y)
        if (code != null) {
            SubmissionCanvas.drawText(
                code,
                width - padX - codeW + codeGap,
                y + firstLineBaseline(titleLayout),
                codePaint,
            )
        }
        y += titleLayout.height

        if (noteLayout != null) {
            drawStaticLayout(SubmissionCanvas, noteLayout, padX, y + 7f)
            y += 7f + noteLayout.height
        }

        y += ruleGap
        val timeLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        timeLinePaint.color = SharePalette.withAlpha(textColor, 0.12f)
        SubmissionCanvas.drawRect(padX, y, width - padX, y + 1f, timeLinePaint)
        y += 1f + ruleGap

        val footerMid = y + footerH / 2f
        // With no place line, the brand line alone is centered. footerTextH then lacks the 4-unit
        // gap, so the centering still holds.
        footerLine?.let {
            drawStaticLayout(SubmissionCanvas, it, padX, footerMid - footerTextH / 2f)
            drawStaticLayout(SubmissionCanvas, brandLayout, padX, footerMid - footerTextH / 2f + it.height + 4f)
        } ?: run {
            drawStaticLayout(SubmissionCanvas, brandLayout, padX, footerMid - footerTextH / 2f)
        }
        if (rc.qrBitmap != null && qrMetrics != null) {
            drawMiniQr(SubmissionCanvas, rc, rc.qrBitmap!!, qrMetrics, width - padX, footerMid)
        }

        drawClippedInnerBorder(
            canvas = SubmissionCanvas,
            shapePath = clip,
            color = if (night) {
                SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.16f)
            } else {
                SharePalette.DAY_CARD_BORDER
            },
            borderWidth = if (night) 1f else 0.6f,
        )

        return ShareCardRenderedOutput(
            bitmap = darkroomOutputBitmap,
            widthDp = width,
            heightDp = totalHeight,
        )
    }
}
