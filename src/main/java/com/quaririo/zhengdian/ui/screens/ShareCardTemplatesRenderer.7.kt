package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import com.quaririo.zhengdian.ui.theme.Tapes
import com.quaririo.zhengdian.ui.theme.lightZhengdianColors
import com.quaririo.zhengdian.ui.theme.shikeTapeAngle

/**
 * Stateless helpers that paint share-card pieces onto a caller's Canvas. Every helper that changes
 * the canvas matrix or clip pairs save with restore, so the caller gets its canvas state back
 * unchanged.
 */
object ShareCardTemplatesRenderer {
    // ───── 共享绘制部件 ────────────────────────────────────────────────

    /**
     * 像素锐化像素风小二维码：scale < 1 再放大，关 AA + 高密度缩放。
     */
    private fun drawMiniQr(
        canvas: Canvas,
        rc: RenderContext,
        qrBitmap: Bitmap,
        metrics: MiniQrMetrics,
        rightX: Float,
        centerY: Float,
    ) {
        // The QR block is centred horizontally in a slot metrics.width wide that ends at rightX.
        // The slot is metrics.height tall and centred on centerY. For example, rightX 300 and
        // width 60 put the centre at 270.
        val qrCenterX = rightX - metrics.width / 2f
        val qrTop = centerY - metrics.height / 2f
        // The frame is a square of boxSize per side, and its top sits at the slot top, leaving the
        // rest of the slot below for the caption.
        val frame = RectF(
            qrCenterX - metrics.boxSize / 2f,
            qrTop,
            qrCenterX + metrics.boxSize / 2f,
            qrTop + metrics.boxSize,
        )
        val cornerR = 6f
        // 二维码底：浅色（即使夜间深色卡上也保留一块浅底方便扫码）
        val qrBg = if (rc.isNight) 0xFFF5EFE4.toInt() else 0xFFFFFDF9.toInt()
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = qrBg
        }
        canvas.drawRoundRect(frame, cornerR, cornerR, framePaint)

        // A 4 px inset on every side leaves a ring of the light background around the code, giving
        // it a margin for scanning.
        val inner = RectF(
            frame.left + 4f,
            frame.top + 4f,
            frame.right - 4f,
            frame.bottom - 4f,
        )
        canvas.save()
        // Drawing at one-third scale into a rectangle three times larger lands on exactly the same
        // device area as inner. For example, inner.left 30 becomes 90 in scaled space and maps
        // back to 30 on screen. Both factors must change together, or the code moves and resizes.
        canvas.scale(1f / 3f, 1f / 3f)
        val innerScaled = RectF(
            inner.left * 3f,
            inner.top * 3f,
            inner.right * 3f,
            inner.bottom * 3f,
        )
        // With anti-aliasing, bitmap filtering and dithering all off, the bitmap is not smoothed
        // when stretched, so module edges stay hard instead of blurring.
        val qrPaint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = false
            isDither = false
        }
        canvas.drawBitmap(qrBitmap, null, innerScaled, qrPaint)
        // Restoring here undoes the 1/3 scale before the border and caption, which use unscaled
        // coordinates.
        canvas.restore()

        // 极浅的细边，把它从背景里"落"出来
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            color = if (rc.isNight) {
                SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.18f)
            } else {
                SharePalette.withAlpha(0xFF382C20.toInt(), 0.16f)
            }
        }
        // The border is stroked after the bitmap so it sits above everything drawn inside the
        // frame.
        canvas.drawRoundRect(frame, cornerR, cornerR, borderPaint)

        val captionPaint = makeTextPaint(
            metrics.captionFontSize,
            rc.fonts.sansMedium,
            metrics.captionColor,
        )
        // The y is the caption's centre: 3 px below the frame plus half a line height, so the text
        // begins just under the frame.
        drawCenteredText(
            canvas,
            rc.qrCaption,
            qrCenterX,
            frame.bottom + 3f + textLineHeight(captionPaint) / 2f,
            captionPaint,
        )
    }

    /**
     * 通用嵌入式宝丽来卡：把 [drawContent] 内嵌到照片洞里。
     */
    private fun drawEmbeddedPolaroidCard(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        photoW: Float,
        photoH: Float,
        sidePad: Float,
        topPad: Float,
        bottomPad: Float,
        outerCorner: Float,
        innerCorner: Float,
        angleDeg: Float,
        isNight: Boolean,
        showTape: Boolean,
        tapeWidth: Float,
        tapeAngle: Float,
        drawContent: (photoRect: RectF) -> Unit,
    ) {
        // The card is the photo plus padding. For example, photoW 200 and sidePad 10 give cardW
        // 220, so outer runs from -110 to 110.
        val cardW = photoW + sidePad * 2f
        val cardH = photoH + topPad + bottomPad
        // Geometry is built around the origin because the canvas is translated to the centre and
        // rotated there, so angleDeg turns the card about its own middle.
        val outer = RectF(-cardW / 2f, -cardH / 2f, cardW / 2f, cardH / 2f)
        val photoRect = RectF(
            outer.left + sidePad,
            outer.top + topPad,
            outer.left + sidePad + photoW,
            outer.top + topPad + photoH,
        )

        val cardColor = if (isNight) 0xFF2E241C.toInt() else 0xFFFFFDF9.toInt()
        val shadowColor = if (isNight) {
            SharePalette.withAlpha(0xFF000000.toInt(), 0.36f)
        } else {
            SharePalette.withAlpha(0xFF382C20.toInt(), 0.14f)
        }

        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(angleDeg)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cardColor
            // The shadow layer is set on this paint only, so just the card body casts a shadow,
            // not the content or the tape.
            setShadowLayer(8f, 0f, 4f, shadowColor)
        }
        canvas.drawRoundRect(outer, outerCorner, outerCorner, paint)

        val clip = Path().apply {
            addRoundRect(photoRect, innerCorner, innerCorner, Path.Direction.CW)
        }
        // The inner save limits the clip to drawContent. Restoring it lets the night edge and the
        // tape draw outside the photo hole.
        canvas.save()
        canvas.clipPath(clip)
        drawContent(photoRect)
        canvas.restore()

        // 暗色模式给宝丽来描一圈浅浅的边
        if (isNight) {
            val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 0.8f
                color = SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.12f)
            }
            canvas.drawRoundRect(outer, outerCorner, outerCorner, edgePaint)
        }

        // tapeWidth and tapeAngle are read only when showTape is true. The tape is drawn last and
        // centred on outer.top, so it straddles the card's top edge over everything else.
        if (showTape) {
            // 卡片顶边中间贴一段和纸胶带
            drawTapeStrip(
                canvas,
                centerX = 0f,
                centerY = outer.top,
                width = tapeWidth,
                color = 0xFFE0B25A.toInt(),
                angle = tapeAngle,
            )
        }
        // Pops the translate and rotate, leaving the caller's canvas as it was.
        canvas.restore()
    }

    /**
     * Fills a rectangle with a grid of photos laid out by ShareCardLayoutMath. Cell coordinates
     * are relative to left and top.
     */
    private fun drawGridCollage(
        canvas: Canvas,
        photos: List<ShareCardPhotoItem>,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        gap: Float,
        cutoutBgColor: Int,
        cutoutOutlineColor: Int,
        gridBgColor: Int,
        extraFont: Typeface,
    ) {
        // 整块背景先铺一层底色
        val bgPaint = Paint().apply { color = gridBgColor }
        // This background shows through the gaps between cells and in any skipped cell.
        canvas.drawRect(left, top, left + width, top + height, bgPaint)

        val cells = ShareCardLayoutMath.computeGridCells(photos.size, width, height, gap)
        for (cellSpec in cells) {
            // A cell whose photoIndex has no matching photo is skipped and keeps only the
            // background.
            val photo = photos.getOrNull(cellSpec.photoIndex) ?: continue
            val cellRect = RectF(
                left + cellSpec.left,
                top + cellSpec.top,
                left + cellSpec.right,
                top + cellSpec.bottom,
            )
            if (photo.isCutout) {
                val cutoutBgPaint = Paint().apply { color = cutoutBgColor }
                canvas.drawRect(cellRect, cutoutBgPaint)
                // 在格子里给贴纸留一点内边距
                val insetX = (cellRect.width() - 12f).coerceAtLeast(4f)
                val insetY = (cellRect.height() - 12f).coerceAtLeast(4f)
                val (sw, sh) = fitSize(
                    photo.bitmap.width,
                    photo.bitmap.height,
                    insetX,
                    insetY,
                )
                drawStickerBitmap(
                    canvas = canvas,
                    bitmap = photo.bitmap,
                    centerX = cellRect.centerX(),
                    centerY = cellRect.centerY(),
                    boxW = sw,
                    boxH = sh,
                    outlinePt = 2f,
                    outlineColor = cutoutOutlineColor,
                    shadowColor = lightZhengdianColors.softShadow.toArgb(),
                    angleDeg = 0f,
                )
            } else {
                drawCenterCropBitmap(canvas, photo.bitmap, cellRect)
            }
            // 有剩余张数：整格盖一层深色蒙版 + 数字
            if (cellSpec.trailingExtra > 0) {
                // The overlay is painted after the photo so it darkens it, and the +N text comes
                // last so it sits above the overlay.
                val overlayPaint = Paint().apply {
                    color = SharePalette.withAlpha(0xFF000000.toInt(), 0.38f)
                }
                canvas.drawRect(cellRect, overlayPaint)
                val overlayPlus = makeTextPaint(16f, extraFont, 0xFFFFFFFF.toInt())
                drawCenteredText(
                    canvas,
                    "+${cellSpec.trailingExtra}",
                    cellRect.centerX(),
                    cellRect.centerY(),
                    overlayPlus,
                )
            }
        }
    }

    /**
     * 一组可见照片对应的"叠叠乐"堆叠区高度。
     */
    private fun measureStackHeight(photos: List<ShareCardPhotoItem>): Float {
        // 拆贴纸 / 宝丽来
        val (cutouts, others) = photos.partition { it.isCutout }
        // The branches mirror drawStackCollage: stickers only, polaroids only, or a mix. Any
        // change to the counts handled there must be matched here. A mix is always 266.
        return when {
            others.isEmpty() || cutouts.isEmpty() -> {
                when {
                    // An empty list also lands here, with cutouts.size 0, and gets 266.
                    others.isEmpty() -> when (cutouts.size) {
                        2 -> 248f
                        3 -> 258f
                        else -> 266f
                    }

                    else -> when (others.size) {
                        2 -> 252f
                        3 -> 266f
                        else -> 278f
                    }
                }
            }

            else -> 266f
        }
    }

    /**
     * 在 stage 中央画一团"叠叠乐"，按贴纸数与宝丽来数分档排布，倾斜角固定写死。
     */
    private fun drawStackCollage(
        canvas: Canvas,
        photos: List<ShareCardPhotoItem>,
        centerX: Float,
        top: Float,
        width: Float,
        height: Float,
        angleSeed: Int,
        cutoutOutlineColor: Int,
        extraFont: Typeface,
    ) {
        // 拆贴纸 / 宝丽来
        val (cutouts, others) = photos.partition { it.isCutout }
        // cy is the stage's vertical centre. Every layout places its cards at fixed offsets from
        // centerX and cy.
        val cy = top + height / 2f
        val leftEdge = centerX - width / 2f
        val rightEdge = centerX + width / 2f
        val bottomEdge = top + height
        val primaryShadow = lightZhengdianColors.softShadow.toArgb()

        // Within each layout, cards are drawn back to front and index 0 is drawn last, so the
        // first photo ends up on top.
        when {
            others.isEmpty() || cutouts.isEmpty() -> {
                // 单类型堆叠：只有贴纸或只有宝丽来
                when {
                    others.isEmpty() -> when (cutouts.size) {
                        2 -> {
                            // 左贴纸微左压 + 右贴纸微右压，角度反向，"两两碰撞"感
                            drawStickerBitmap(
                                canvas,
                                cutouts[1].bitmap,
                                centerX - 42f, cy - 22f,
                                156f, 156f,
                                3f, cutoutOutlineColor, primaryShadow, -7f,
                            )
                            drawStickerBitmap(
                                canvas,
                                cutouts[0].bitmap,
                                centerX + 38f, cy + 22f,
                                170f, 170f,
                                3f, cutoutOutlineColor, primaryShadow, 4.5f,
                            )
                        }

                        3 -> {
                            // 三张：两张在上，一张在下
                            drawStickerBitmap(
                                canvas,
                                cutouts[1].bitmap,
                                centerX - 54f, cy - 44f,
                                132f, 132f,
                                3f, cutoutOutlineColor, primaryShadow, -8f,
                            )
                            drawStickerBitmap(
                                canvas,
                                cutouts[2].bitmap,
                                centerX + 54f, cy - 34f,
                                132f, 132f,
                                3f, cutoutOutlineColor, primaryShadow, 7f,
                            )
                            drawStickerBitmap(
                                canvas,
                                cutouts[0].bitmap,
                                centerX, cy + 46f,
                                150f, 150f,
                                3f, cutoutOutlineColor, primaryShadow, -2f,
                            )
                        }

                        else -> {
                            // 其余：四张田字排布，多出的张数在右下角用 +N 徽章提示
                            val extra = ShareCardLayoutMath.computeStackExtraCount(0, cutouts.size)
                            // This branch reads cutouts[0] to cutouts[3], so it needs at least
                            // four stickers. Counts of 0 and 1 also reach it.
                            drawStickerBitmap(
                                canvas,
                                cutouts[3].bitmap,
                                centerX + 50f, cy + 48f,
                                124f, 124f,
                                3f, cutoutOutlineColor, primaryShadow, -4f,
                            )
                            drawStickerBitmap(
                                canvas,
                                cutouts[1].bitmap,
                                centerX + 52f, cy - 48f,
                                124f, 124f,
                                3f, cutoutOutlineColor, primaryShadow, 7f,
                            )
                            drawStickerBitmap(
                                canvas,
                                cutouts[2].bitmap,
                                centerX - 50f, cy + 48f,
                                124f, 124f,
                                3f, cutoutOutlineColor, primaryShadow, 5f,
                            )
                            drawStickerBitmap(
                                canvas,
                                cutouts[0].bitmap,
                                centerX - 48f, cy - 48f,
                                134f, 134f,
                                3f, cutoutOutlineColor, primaryShadow, -5f,
                            )
                            // The badge is drawn after all stickers, 4 px inside the stage's
                            // bottom-right corner, so no sticker covers it.
                            if (extra > 0) {
                                drawExtraCapsuleBadge(
                                    canvas,
                                    rightX = rightEdge - 4f,
                                    bottomY = bottomEdge - 4f,
                                    count = extra,
                                    extraFont = extraFont,
                                )
                            }
                        }
                    }

                    else -> when (others.size) {
                        2 -> {
                            drawMiniStackPolaroid(
                                canvas,
                                others[1].bitmap,
                                centerX - 42f, cy - 24f,
                                photoW = 148f,
                                photoH = 142f,
                                angleDeg = -6.5f,
                                withTape = false,
                                tapeSeed = angleSeed + 1, extraCount = 0,
                                extraFont = extraFont,
                            )
                            drawMiniStackPolaroid(
                                canvas,
                                others[0].bitmap,
                                centerX + 38f, cy + 24f,
                                photoW = 158f,
                                photoH = 152f,
                                angleDeg = 4f,
                                withTape = true,
                                tapeSeed = angleSeed, extraCount = 0,
                                extraFont = extraFont,
                            )
                        }

                        3 -> {
                            drawMiniStackPolaroid(
                                canvas,
                                others[1].bitmap,
                                centerX - 54f, cy - 42f,
                                photoW = 128f,
                                photoH = 120f,
                                angleDeg = -7.5f,
                                withTape = false,
                                tapeSeed = angleSeed, extraCount = 0,
                                extraFont = extraFont,
                            )
                            drawMiniStackPolaroid(
                                canvas,
                                others[2].bitmap,
                                centerX + 54f, cy - 28f,
                                photoW = 128f,
                                photoH = 120f,
                                angleDeg = 7f,
                                withTape = false,
                                tapeSeed = angleSeed, extraCount = 0,
                                extraFont = extraFont,
                            )
                            drawMiniStackPolaroid(
                                canvas,
                                others[0].bitmap,
                                centerX, cy + 46f,
                                photoW = 144f,
                                photoH = 134f,
                                angleDeg = -2f,
                                withTape = true,
                                tapeSeed = angleSeed, extraCount = 0,
                                extraFont = extraFont,
                            )
                        }

                        else -> {
                            // 其余：四张田字排布，多出的张数用 +N 徽章贴在第四张上
                            val extra = ShareCardLayoutMath.computeStackExtraCount(others.size, 0)
                            // This branch reads others[0] to others[3], so it needs at least four
                            // polaroids. The +N count rides on others[3], so it is drawn inside
                            // that card's rotated and clipped photo.
                            drawMiniStackPolaroid(
                                canvas,
                                others[3].bitmap,
                                centerX + 50f, cy + 52f,
                                photoW = 120f,
                                photoH = 112f,
                                angleDeg = -3.5f,
                                withTape = false, tapeSeed = angleSeed,
                                extraCount = extra,
                                extraFont = extraFont,
                            )
                            drawMiniStackPolaroid(
                                canvas,
                                others[1].bitmap,
                                centerX + 52f, cy - 48f,
                                photoW = 120f,
                                photoH = 112f,
                                angleDeg = 6f,
                                withTape = false, tapeSeed = angleSeed,
                                extraCount = 0,
                                extraFont = extraFont,
                            )
                            drawMiniStackPolaroid(
                                canvas,
                                others[2].bitmap,
                                centerX - 50f, cy + 54f,
                                photoW = 120f,
                                photoH = 112f,
                                angleDeg = 4.5f,
                                withTape = false, tapeSeed = angleSeed,
                                extraCount = 0,
                                extraFont = extraFont,
                            )
                            drawMiniStackPolaroid(
                                canvas,
                                others[0].bitmap,
                                centerX - 48f, cy - 52f,
                                photoW = 126f,
                                photoH = 118f,
                                angleDeg = -5f,
                                withTape = true, tapeSeed = angleSeed,
                                extraCount = 0,
                                extraFont = extraFont,
                            )
                        }
                    }
                }
            }

            else -> {
                // 混合（贴纸 + 宝丽来）：宝丽来居中叠放，贴纸散在左上、左下、右下
                val extra = ShareCardLayoutMath.computeStackExtraCount(
                    others.size,
                    cutouts.size,
                )
                // A mix always holds at least one of each kind, so others[0] and cutouts[0] exist
                // here.
                if (others.size >= 2) {
                    drawMiniStackPolaroid(
                        canvas,
                        others[1].bitmap,
                        centerX - 28f, cy - 14f,
                        photoW = 158f,
                        photoH = 156f,
                        angleDeg = -6.5f,
                        withTape = false,
                        tapeSeed = angleSeed, extraCount = 0,
                        extraFont = extraFont,
                    )
                    drawMiniStackPolaroid(
                        canvas,
                        others[0].bitmap,
                        centerX - 4f, cy + 6f,
                        photoW = 168f,
                        photoH = 164f,
                        angleDeg = -1.5f,
                        withTape = true,
                        tapeSeed = angleSeed, extraCount = 0,
                        extraFont = extraFont,
                    )
                } else {
                    drawMiniStackPolaroid(
                        canvas,
                        others[0].bitmap,
                        centerX, cy,
                        photoW = 186f,
                        photoH = 184f,
                        angleDeg = -2f,
                        withTape = true,
                        tapeSeed = angleSeed, extraCount = 0,
                        extraFont = extraFont,
                    )
                }
                if (cutouts.size >= 2) {
                    drawStickerBitmap(
                        canvas,
                        cutouts[1].bitmap,
                        leftEdge + 44f, top + 44f,
                        96f, 96f,
                        3f, cutoutOutlineColor, primaryShadow, -8f,
                    )
                }
                if (cutouts.size >= 3) {
                    drawStickerBitmap(
                        canvas,
                        cutouts[2].bitmap,
                        leftEdge + 38f, bottomEdge - 34f,
                        84f, 84f,
                        3f, cutoutOutlineColor, primaryShadow, -5f,
                    )
                }
                // The main sticker is drawn after the polaroids, so it overlaps them at the bottom
                // right.
                drawStickerBitmap(
                    canvas,
                    cutouts[0].bitmap,
                    rightEdge - 55f, bottomEdge - 53f,
                    122f, 122f,
                    3f, cutoutOutlineColor, primaryShadow, 6f,
                )
                // The badge is drawn last, above both polaroids and stickers.
                if (extra > 0) {
                    // 右下角 +N 提示还有未排出的照片
                    drawExtraCapsuleBadge(
                        canvas,
                        rightX = rightEdge - 4f,
                        bottomY = bottomEdge - 4f,
                        count = extra,
                        extraFont = extraFont,
                    )
                }
            }
        }
    }

    /**
     * Draws one small polaroid centred at (centerX, centerY) and rotated by angleDeg. It uses the
     * light palette whatever the night setting.
     */
    private fun drawMiniStackPolaroid(
        canvas: Canvas,
        photo: Bitmap,
        centerX: Float,
        centerY: Float,
        photoW: Float,
        photoH: Float,
        angleDeg: Float,
        withTape: Boolean,
        tapeSeed: Int,
        extraCount: Int,
        extraFont: Typeface,
    ) {
        // 宝丽来：白边窄 + 照片
        val sidePad = 7f
        val topPad = 7f
        val bottomPad = 20f // 底部稍留 caption 感
        // For example, a 148 × 142 photo gives a 162 × 169 card.
        val cardW = photoW + sidePad * 2f
        val cardH = photoH + topPad + bottomPad
        val outer = RectF(-cardW / 2f, -cardH / 2f, cardW / 2f, cardH / 2f)
        val photoRect = RectF(
            outer.left + sidePad, outer.top + topPad,
            outer.left + sidePad + photoW, outer.top + topPad + photoH,
        )
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(angleDeg)
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lightZhengdianColors.polaroid.toArgb()
            setShadowLayer(5f, 0f, 2.5f, lightZhengdianColors.softShadow.toArgb())
        }
        canvas.drawRoundRect(outer, 4.5f, 4.5f, cardPaint)
        val path = Path().apply {
            addRoundRect(photoRect, 2.5f, 2.5f, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(path)
        drawCenterCropBitmap(canvas, photo, photoRect)
        // The badge is drawn before the clip is restored. It therefore turns with the card and is
        // cut off by the photo's rounded corners, and the 5 px inset keeps it inside.
        if (extraCount > 0) {
            drawExtraCapsuleBadge(
                canvas,
                rightX = photoRect.right - 5f,
                bottomY = photoRect.bottom - 5f,
                count = extraCount,
                extraFont = extraFont,
            )
        }
        canvas.restore()
        // tapeSeed is read only here, when withTape is true. It picks the tape colour and tilt,
        // with the tilt damped to 40%.
        if (withTape) {
            drawTapeStrip(
                canvas,
                centerX = 0f,
                centerY = outer.top + 1f,
                width = 48f,
                color = Tapes.at(tapeSeed).toArgb(),
                angle = shikeTapeAngle(tapeSeed) * 0.4f,
            )
        }
        canvas.restore()
    }

    /**
     * Draws a "+N" pill anchored at its bottom-right corner, so longer counts grow leftward.
     */
    private fun drawExtraCapsuleBadge(
        canvas: Canvas,
        rightX: Float,
        bottomY: Float,
        count: Int,
        extraFont: Typeface,
    ) {
        val text = "+$count"
        val extraPaint = makeTextPaint(11f, extraFont, 0xFFFFFFFF.toInt())
        val padX = 6f
        val padY = 3.5f
        val textW = extraPaint.measureText(text)
        // Height is 11 + 2 × 3.5 = 18 px and width is the text width plus 12. For example, a 14 px
        // wide "+3" gives a 26 × 18 badge.
        val badge = RectF(
            rightX - textW - padX * 2f, bottomY - (11f + padY * 2f),
            rightX, bottomY,
        )
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = SharePalette.withAlpha(0xFF000000.toInt(), 0.55f)
        }
        // A corner radius of half the height rounds both ends fully, giving a capsule.
        canvas.drawRoundRect(badge, badge.height() / 2f, badge.height() / 2f, bgPaint)
        drawCenteredText(canvas, text, badge.centerX(), badge.centerY(), extraPaint)
    }

}
