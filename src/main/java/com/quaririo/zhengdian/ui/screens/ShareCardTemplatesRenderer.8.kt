package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

object ShareCardTemplatesRenderer {

    internal fun drawStickerBitmap(
        canvas: Canvas,
        bitmap: Bitmap,
        centerX: Float,
        centerY: Float,
        boxW: Float,
        boxH: Float,
        outlinePt: Float,
        outlineColor: Int,
        shadowColor: Int,
        angleDeg: Float,
    ) {
        val (w, h) = fitSize(bitmap.width, bitmap.height, boxW, boxH)
        // The rect is centred on the origin, so rotate() pivots the sticker around centerX,
        // centerY.
        val rect = RectF(-w / 2f, -h / 2f, w / 2f, h / 2f)
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(angleDeg)
        // 先把透明通道变硬，再画成剪影：
        //   1) 下方偏移的阴影色剪影，提供贴纸厚度阴影。
        //   2) 一圈外轮廓剪影，形成描边。
        //   3) 最上面画原图，避免贴纸本体被剪影盖住。
        val mask = runCatching { buildCrispOutlineMask(bitmap) }.getOrNull()
            ?: runCatching { bitmap.extractAlpha() }.getOrNull()
        if (mask != null) {
            try {
                val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    colorFilter = PorterDuffColorFilter(shadowColor, PorterDuff.Mode.SRC_IN)
                }
                canvas.save()
                // This translate comes after rotate, so the 3-unit shadow offset points "down" in
                // the sticker's rotated frame, not down on the screen.
                canvas.translate(0f, 3f)
                canvas.drawBitmap(mask, null, rect, shadowPaint)
                canvas.restore()

                val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    colorFilter = PorterDuffColorFilter(outlineColor, PorterDuff.Mode.SRC_IN)
                }
                // Twelve copies of the mask are offset at 30° steps on a circle of radius
                // outlinePt. Together they grow the silhouette by about outlinePt in every
                // direction. The original bitmap drawn afterwards covers the centre.
                repeat(12) { index ->
                    val angle = index * (PI * 2.0) / 12.0
                    val dx = (cos(angle) * outlinePt).toFloat()
                    val dy = (sin(angle) * outlinePt).toFloat()
                    canvas.save()
                    canvas.translate(dx, dy)
                    canvas.drawBitmap(mask, null, rect, outlinePaint)
                    canvas.restore()
                }
            } finally {
                // The mask is created by this function and is recycled even if a draw throws.
                if (!mask.isRecycled) {
                    mask.recycle()
                }
            }
        }
        // 贴纸本体保留原图色彩，不重新上色。
        canvas.drawBitmap(bitmap, null, rect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        canvas.restore()
    }

    /**
     * Builds an alpha-only mask with hardened edges. Alpha below 72 becomes 0 and alpha 140 or
     * more becomes 255. Values in between are stretched linearly, so 100 maps to (100-72)*3.75 =
     * 105. Colour channels are set to white because only alpha survives extractAlpha.
     */
    private fun buildCrispOutlineMask(subject: Bitmap): Bitmap {
        val width = subject.width
        val height = subject.height
        val pixels = IntArray(width * height)
        subject.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val alpha = pixels[i] ushr 24 and 0xff
            val hardAlpha = when {
                alpha < 72 -> 0
                alpha < 140 -> (((alpha - 72) * 3.75f).roundToInt().coerceIn(0, 255))
                else -> 255
            }
            pixels[i] = hardAlpha shl 24 or 0x00ffffff
        }
        val hardened = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setHasAlpha(true)
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
        // extractAlpha returns a separate bitmap, so the temporary ARGB copy can be recycled here
        // in every case.
        return try {
            hardened.extractAlpha()
        } finally {
            if (!hardened.isRecycled) {
                hardened.recycle()
            }
        }
    }

    internal fun drawTapeStrip(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        width: Float,
        color: Int,
        angle: Float,
    ) {
        // The strip is 32% as tall as it is wide and 62% opaque, so whatever is under the tape
        // shows through.
        val height = width * 0.32f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = SharePalette.withAlpha(color, 0.62f)
        }
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(angle)
        canvas.drawRoundRect(
            RectF(-width / 2f, -height / 2f, width / 2f, height / 2f),
            1.5f,
            1.5f,
            paint,
        )
        canvas.restore()
    }

    private fun drawSprocketGroup(canvas: Canvas, startX: Float, centerY: Float, isNight: Boolean) {
        val holeColor = if (isNight) 0xFF130E0A.toInt() else SharePalette.withAlpha(0xFF4A3828.toInt(), 0.68f)
        val borderColor = if (isNight) SharePalette.withAlpha(0xFFA8967D.toInt(), 0.38f) else SharePalette.withAlpha(0xFF382C20.toInt(), 0.22f)
        val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = holeColor }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            color = borderColor
        }
        repeat(3) { index ->
            val left = startX + (19f * index)
            val rect = RectF(left, centerY - 3.5f, left + 11f, centerY + 3.5f)
            canvas.drawRoundRect(rect, 2f, 2f, holePaint)
            canvas.drawRoundRect(rect, 2f, 2f, strokePaint)
        }
    }

    internal fun drawPaperGrainDots(
        canvas: Canvas,
        width: Float,
        height: Float,
        grainColor: Int,
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = SharePalette.withAlpha(grainColor, 0.05f)
        }
        // The dots sit on a 13-unit grid starting at 1. At 5% alpha they read as texture, not as a
        // pattern.
        var y = 1f
        while (y < height) {
            var x = 1f
            while (x < width) {
                canvas.drawCircle(x, y, 0.6f, paint)
                x += 13f
            }
            y += 13f
        }
    }

    internal fun drawClippedInnerBorder(
        canvas: Canvas,
        shapePath: Path,
        color: Int,
        borderWidth: Float,
    ) {
        // The stroke is doubled and clipped to the shape, so only its inner half shows. The result
        // is a border exactly borderWidth wide inside the path.
        canvas.save()
        canvas.clipPath(shapePath)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = borderWidth * 2f
            this.color = color
        }
        canvas.drawPath(shapePath, paint)
        canvas.restore()
    }

    private fun drawReceiptDash(canvas: Canvas, startX: Float, endX: Float, y: Float, color: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 1f
            pathEffect = DashPathEffect(floatArrayOf(4f, 3f), 0f)
        }
        canvas.drawLine(startX, y, endX, y, paint)
    }

    private fun drawEmptyPlateIcon(canvas: Canvas, centerX: Float, centerY: Float, color: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 2.2f
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawCircle(centerX, centerY, 24f, paint)
        canvas.drawCircle(centerX, centerY, 14f, paint)
    }

    internal fun drawCenterCropBitmap(
        canvas: Canvas,
        bitmap: Bitmap,
        dst: RectF,
    ) {
        val srcWidth = bitmap.width.toFloat().coerceAtLeast(1f)
        val srcHeight = bitmap.height.toFloat().coerceAtLeast(1f)
        // Taking the larger scale makes dst fully covered, and the overflow is cropped equally
        // from both sides. A 400x200 bitmap into 100x100 gives scale 0.5 and a visible area of
        // 200x200, so srcRect is (100, 0, 300, 200).
        val scale = maxOf(dst.width() / srcWidth, dst.height() / srcHeight)
        val visibleWidth = dst.width() / scale
        val visibleHeight = dst.height() / scale
        val left = ((srcWidth - visibleWidth) / 2f).roundToInt().coerceIn(0, bitmap.width - 1)
        val top = ((srcHeight - visibleHeight) / 2f).roundToInt().coerceIn(0, bitmap.height - 1)
        // The coercions keep srcRect inside the bitmap and at least 1 px wide and tall after
        // rounding.
        val right = (visibleWidth.roundToInt() + left).coerceIn(left + 1, bitmap.width)
        val bottom = (visibleHeight.roundToInt() + top).coerceIn(top + 1, bitmap.height)
        val srcRect = Rect(left, top, right, bottom)
        canvas.drawBitmap(bitmap, srcRect, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    private fun drawBlurredPosterBackdrop(
        canvas: Canvas,
        source: Bitmap,
        targetW: Float,
        targetH: Float,
        isNight: Boolean,
    ) {
        val thumbWidth = 96
        // The blur runs on a small 96 px-wide thumbnail that is then stretched up, which is far
        // cheaper than blurring at full size. A 360x640 target gives a 96x171 thumbnail, and the
        // height is never below 32.
        val thumbHeight = maxOf(32, ((targetH / targetW) * thumbWidth).roundToInt())
        val blurred = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888)
        try {
            val blurCanvas = Canvas(blurred)
            drawCenterCropBitmap(blurCanvas, source, RectF(0f, 0f, thumbWidth.toFloat(), thumbHeight.toFloat()))
            applyFastBoxBlur(blurred, radius = 6, passes = 2)
            canvas.drawBitmap(
                blurred,
                null,
                RectF(0f, 0f, targetW, targetH),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            // The translucent wash is drawn over the blur to lower its contrast. It is darker at
            // night and lighter by day.
            val wash = Paint().apply {
                color = if (isNight) SharePalette.withAlpha(0xFF1C140E.toInt(), 0.45f) else SharePalette.withAlpha(0xFFF5EDE0.toInt(), 0.28f)
            }
            canvas.drawRect(0f, 0f, targetW, targetH, wash)
        } finally {
            if (!blurred.isRecycled) {
                blurred.recycle()
            }
        }
    }

    /**
     * Sliding-window box blur. Each pass is horizontal into buffer, then vertical back into
     * pixels. Pixels outside the edge repeat the edge pixel. With radius 6 each output averages 13
     * samples. Output is always fully opaque, because the source alpha is dropped.
     */
    private fun applyFastBoxBlur(bitmap: Bitmap, radius: Int, passes: Int) {
        val width = bitmap.width
        val height = bitmap.height
        if (width < 2 || height < 2 || radius <= 0) {
            return
        }

        val pixels = IntArray(width * height)
        val buffer = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Repeated box passes give a softer, more bell-shaped falloff than one wider box.
        repeat(passes) {
            val radiusSpan = radius * 2 + 1

            for (y in 0 until height) {
                val rowOffset = y * width
                var red = 0
                var green = 0
                var blue = 0
                for (x in -radius..radius) {
                    val clampedX = x.coerceIn(0, width - 1)
                    val color = pixels[rowOffset + clampedX]
                    red += (color shr 16) and 0xFF
                    green += (color shr 8) and 0xFF
                    blue += color and 0xFF
                }
                for (x in 0 until width) {
                    buffer[rowOffset + x] =
                        0xFF shl 24 or
                        ((red / radiusSpan) shl 16) or
                        ((green / radiusSpan) shl 8) or
                        (blue / radiusSpan)
                    // The window moves one step right: the sample at x-radius leaves and the one
                    // at x+radius+1 enters, so each pixel costs O(1) regardless of radius.
                    val removeX = (x - radius).coerceIn(0, width - 1)
                    val addX = (x + radius + 1).coerceIn(0, width - 1)
                    val removeColor = pixels[rowOffset + removeX]
                    val addColor = pixels[rowOffset + addX]
                    red += ((addColor shr 16) and 0xFF) - ((removeColor shr 16) and 0xFF)
                    green += ((addColor shr 8) and 0xFF) - ((removeColor shr 8) and 0xFF)
                    blue += (addColor and 0xFF) - (removeColor and 0xFF)
                }
            }

            for (x in 0 until width) {
                var red = 0
                var green = 0
                var blue = 0
                for (y in -radius..radius) {
                    val clampedY = y.coerceIn(0, height - 1)
                    val color = buffer[clampedY * width + x]
                    red += (color shr 16) and 0xFF
                    green += (color shr 8) and 0xFF
                    blue += color and 0xFF
                }
                for (y in 0 until height) {
                    pixels[y * width + x] =
                        0xFF shl 24 or
                        ((red / radiusSpan) shl 16) or
                        ((green / radiusSpan) shl 8) or
                        (blue / radiusSpan)
                    val removeY = (y - radius).coerceIn(0, height - 1)
                    val addY = (y + radius + 1).coerceIn(0, height - 1)
                    val removeColor = buffer[removeY * width + x]
                    val addColor = buffer[addY * width + x]
                    red += ((addColor shr 16) and 0xFF) - ((removeColor shr 16) and 0xFF)
                    green += ((addColor shr 8) and 0xFF) - ((removeColor shr 8) and 0xFF)
                    blue += (addColor and 0xFF) - (removeColor and 0xFF)
                }
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    internal fun allocateOutputBitmap(
        widthPt: Float,
        heightPt: Float,
        scale: Float = 3f,
    ): Bitmap {
        return Bitmap.createBitmap(
            (widthPt * scale).roundToInt().coerceAtLeast(1),
            (ceil(heightPt * scale)).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        ).apply {
            setHasAlpha(true)
        }
    }

    internal fun makeTextPaint(
        sizePt: Float,
        typeface: Typeface,
        color: Int,
        trackingPt: Float = 0f,
    ): TextPaint {
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePt
            this.typeface = typeface
            this.color = color
            // letterSpacing is measured in ems, so tracking in points is divided by text size: 2
            // pt at 20 pt gives 0.1. A size of 0 skips this to avoid dividing by zero.
            if (trackingPt != 0f && sizePt > 0f) {
                letterSpacing = trackingPt / sizePt
            }
        }
    }

    internal fun textLineHeight(paint: Paint): Float {
        val metrics = paint.fontMetrics
        return (metrics.descent - metrics.ascent).coerceAtLeast(1f)
    }

    private fun textBaselineOffset(paint: Paint): Float {
        return -paint.fontMetrics.ascent
    }

    /**
     * Returns a size and leaves paint unchanged. Text 250 wide with maxWidth 200 gives scale 0.8.
     * minScale is a floor, so the result may still overflow. Empty text keeps its size.
     */
    internal fun fitSingleLineTextSize(
        text: String,
        paint: TextPaint,
        maxWidth: Float,
        minScale: Float,
    ): Float {
        val originalTextSize = paint.textSize
        val measuredWidth = paint.measureText(text)
        if (measuredWidth <= maxWidth || measuredWidth <= 0f) {
            return originalTextSize
        }
        val scale = (maxWidth / measuredWidth).coerceIn(minScale, 1f)
        return originalTextSize * scale
    }

    internal fun buildStaticLayout(
        text: String,
        paint: TextPaint,
        maxWidth: Float,
        maxLines: Int,
        lineSpacingAdd: Float = 0f,
    ): StaticLayout {
        // Text that does not fit in maxLines is cut off with an ellipsis at the end. Without
        // padding, the height follows ascent and descent only.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth.roundToInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacingAdd, 1f)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    private fun buildCenteredStaticLayout(
        text: String,
        paint: TextPaint,
        maxWidth: Float,
        maxLines: Int,
        lineSpacingAdd: Float = 0f,
    ): StaticLayout {
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth.roundToInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(lineSpacingAdd, 1f)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    internal fun drawStaticLayout(canvas: Canvas, layout: StaticLayout, x: Float, y: Float) {
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
    }

    internal fun drawSingleLineText(canvas: Canvas, text: String, x: Float, centerY: Float, paint: Paint) {
        val metrics = paint.fontMetrics
        // ascent is negative, so this centres the glyph box on centerY. Ascent -18 with descent 5
        // puts the baseline 6.5 below centerY.
        val baseline = centerY - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(text, x, baseline, paint)
    }

    internal fun drawCenteredText(
        canvas: Canvas,
        text: String,
        centerX: Float,
        centerY: Float,
        paint: Paint,
    ) {
        val textWidth = paint.measureText(text)
        val metrics = paint.fontMetrics
        val baseline = centerY - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(text, centerX - textWidth / 2f, baseline, paint)
    }

    private fun maxLineWidth(layout: StaticLayout): Float {
        var widest = 0f
        repeat(layout.lineCount) { line ->
            widest = maxOf(widest, layout.getLineWidth(line))
        }
        return widest
    }

    private fun firstLineBaseline(layout: StaticLayout): Float {
        // Returns 0 for a layout with no lines.
        return if (layout.lineCount > 0) layout.getLineBaseline(0).toFloat() else 0f
    }

    internal fun fitSize(srcW: Int, srcH: Int, maxW: Float, maxH: Float): Pair<Float, Float> {
        val srcWidth = srcW.toFloat().coerceAtLeast(1f)
        val srcHeight = srcH.toFloat().coerceAtLeast(1f)
        // The smaller ratio keeps the aspect ratio and fits both bounds. It also enlarges small
        // sources. 200x100 into 80x80 gives 80x40.
        val scale = minOf(maxW / srcWidth, maxH / srcHeight)
        return (srcWidth * scale) to (srcHeight * scale)
    }

}
