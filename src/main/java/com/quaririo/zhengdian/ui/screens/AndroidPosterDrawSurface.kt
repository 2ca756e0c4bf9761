/*
 * Implements PosterDrawSurface on an Android Canvas by turning each abstract drawing call into
 * Canvas operations. Most draw calls build a fresh Paint, so no paint state carries from one call
 * to the next. Typefaces come from the injected FontBundle. Bitmap cropping, text fitting and
 * sticker rendering are handed to helpers on ShareCardTemplatesRenderer. Clip, translate and
 * rotate change the shared canvas until a matching restore, so callers wrap them in save and
 * restore; the image methods save and restore on their own.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import kotlin.math.roundToInt

internal class AndroidPosterDrawSurface(
  private val canvas: Canvas,
  private val fonts: ShareCardTemplatesRenderer.FontBundle,
) : PosterDrawSurface {

  /**
   * The when is an expression with no else branch, so a new PosterFontKind value will not compile
   * until it is mapped here.
   */
  private fun typefaceFor(font: PosterFontKind): Typeface = when (font) {
    PosterFontKind.SHIKE -> fonts.shike
    PosterFontKind.SANS_REGULAR -> fonts.sansRegular
    PosterFontKind.SANS_MEDIUM -> fonts.sansMedium
    PosterFontKind.SANS_SEMIBOLD -> fonts.sansSemibold
    PosterFontKind.SANS_BOLD -> fonts.sansBold
    PosterFontKind.MONO_MEDIUM -> fonts.monoMedium
    PosterFontKind.MONO_SEMIBOLD -> fonts.monoSemibold
    PosterFontKind.MONO_BOLD -> fonts.monoBold
    PosterFontKind.MONO_HEAVY -> fonts.monoHeavy
  }

  /**
   * Pushes the canvas matrix and clip. Each save needs a matching restore, or later drawing keeps
   * the transform and clip.
   */
  override fun save() {
    canvas.save()
  }

  override fun restore() {
    canvas.restore()
  }

  override fun translate(dx: Float, dy: Float) {
    canvas.translate(dx, dy)
  }

  override fun rotate(degrees: Float, px: Float, py: Float) {
    canvas.rotate(degrees, px, py)
  }

  /**
   * The rounded path is intersected with the current clip, and it stays in effect until the
   * enclosing restore.
   */
  override fun clipRoundRect(left: Float, top: Float, right: Float, bottom: Float, radius: Float) {
    val path = Path().apply {
      addRoundRect(RectF(left, top, right, bottom), radius, radius, Path.Direction.CW)
    }
    canvas.clipPath(path)
  }

  override fun clipRect(left: Float, top: Float, right: Float, bottom: Float) {
    canvas.clipRect(left, top, right, bottom)
  }

  override fun drawColor(argb: Int) {
    canvas.drawColor(argb)
  }

  override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, fillArgb: Int) {
    canvas.drawRect(left, top, right, bottom, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillArgb })
  }

  override fun drawRoundRect(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    radius: Float,
    fillArgb: Int,
    shadowRadius: Float,
    shadowDy: Float,
    shadowArgb: Int,
  ) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillArgb }
    // The shadow is added only when there is a positive blur radius and a non-zero colour. It is
    // offset vertically by shadowDy and not horizontally.
    if (shadowRadius > 0f && shadowArgb != 0) {
      paint.setShadowLayer(shadowRadius, 0f, shadowDy, shadowArgb)
    }
    canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
  }

  override fun strokeRoundRect(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    radius: Float,
    strokeArgb: Int,
    strokeWidth: Float,
    dashIntervals: FloatArray?,
  ) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      this.strokeWidth = strokeWidth
      color = strokeArgb
      // Null gives a solid stroke. Otherwise the intervals alternate on and off lengths from phase
      // 0, so [4f, 3f] draws 4-unit dashes with 3-unit gaps.
      if (dashIntervals != null) {
        pathEffect = DashPathEffect(dashIntervals, 0f)
      }
    }
    canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
  }

  override fun drawCircle(cx: Float, cy: Float, radius: Float, fillArgb: Int) {
    canvas.drawCircle(cx, cy, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillArgb })
  }

  override fun strokeCircle(cx: Float, cy: Float, radius: Float, strokeArgb: Int, strokeWidth: Float) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      this.strokeWidth = strokeWidth
      color = strokeArgb
    }
    canvas.drawCircle(cx, cy, radius, paint)
  }

  override fun drawLine(
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    strokeArgb: Int,
    strokeWidth: Float,
    dashIntervals: FloatArray?,
    roundCap: Boolean,
  ) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      this.strokeWidth = strokeWidth
      color = strokeArgb
      // Round caps extend each end of the line by half the stroke width.
      if (roundCap) strokeCap = Paint.Cap.ROUND
      if (dashIntervals != null) {
        pathEffect = DashPathEffect(dashIntervals, 0f)
      }
    }
    canvas.drawLine(x1, y1, x2, y2, paint)
  }

  override fun drawForkKnifeIcon(cx: Float, cy: Float, size: Float, strokeArgb: Int) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      // Stroke width scales with size but never falls below 1.1. For example, size 8 gives 0.96,
      // which becomes 1.1, and size 20 gives 2.4.
      strokeWidth = kotlin.math.max(1.1f, size * 0.12f)
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
      color = strokeArgb
    }
    // h is the icon's half-height, and the fork and knife shafts sit gap either side of cx. For
    // example, size 20 gives h 9.6 and gap 4.32, so the icon spans cy ± 9.6 and the shafts are
    // 8.64 apart.
    val h = size * 0.48f
    val gap = h * 0.45f
    val lx = cx - gap
    val rx = cx + gap
    val topY = cy - h
    val botY = cy + h
    val midY = cy - h * 0.2f
    // 叉
    canvas.drawLine(lx, midY, lx, botY, paint)
    // Three tines at lx − forkW, lx and lx + forkW run from topY to midY and are joined by a
    // crossbar at midY. The handle drawn above continues from midY to botY.
    val forkW = h * 0.28f
    val fl = lx - forkW
    val fr = lx + forkW
    canvas.drawLine(fl, topY, fl, midY, paint)
    canvas.drawLine(lx, topY, lx, midY, paint)
    canvas.drawLine(fr, topY, fr, midY, paint)
    canvas.drawLine(fl, midY, fr, midY, paint)
    // 刀
    canvas.drawLine(rx, topY, rx, botY, paint)
    // Starting at −90° and sweeping 180° draws the right half of an oval that reaches rx + 0.12h.
    // This gives a blade bulging to the right of the knife shaft, from topY down to just below cy.
    canvas.drawArc(
      RectF(rx - h * 0.26f, topY, rx + h * 0.12f, cy + h * 0.05f),
      -90f,
      180f,
      false,
      paint,
    )
  }

  override fun drawPaperGrain(width: Float, height: Float, dotArgb: Int) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dotArgb }
    // Dots of radius 0.6 sit on a 13-unit grid starting at (1, 1). For example, width 100 gives
    // columns at 1, 14, …, 92, which is 8 columns. Each dot is its own drawCircle, so the cost
    // grows with the area.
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

  override fun drawImageCropped(
    image: PosterImage,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    cornerRadius: Float,
    alpha: Float,
  ) {
    // A PosterImage with no Android bitmap draws nothing.
    val bmp = image.androidBitmap ?: return
    val dst = RectF(left, top, right, bottom)
    // This outer save scopes the clip so it does not leak into later drawing, and the final
    // restore pops it.
    canvas.save()
    if (cornerRadius > 0f) {
      val path = Path().apply { addRoundRect(dst, cornerRadius, cornerRadius, Path.Direction.CW) }
      canvas.clipPath(path)
    } else {
      canvas.clipRect(dst)
    }
    // Near-opaque alpha skips the offscreen layer. Otherwise the bitmap is drawn into a layer
    // bounded by dst at the rounded alpha, so 0.5 becomes 128. The inner restore composites that
    // layer before the outer restore removes the clip.
    if (alpha < 0.999f) {
      canvas.saveLayerAlpha(dst, (alpha.coerceIn(0f, 1f) * 255f).roundToInt())
      ShareCardTemplatesRenderer.drawCenterCropBitmap(canvas, bmp, dst)
      canvas.restore()
    } else {
      ShareCardTemplatesRenderer.drawCenterCropBitmap(canvas, bmp, dst)
    }
    canvas.restore()
  }

  override fun drawImageFit(
    image: PosterImage,
    cx: Float,
    cy: Float,
    boxW: Float,
    boxH: Float,
    cornerRadius: Float,
  ) {
    val bmp = image.androidBitmap ?: return
    // The fitted size is centred on (cx, cy), so the box limits the drawn size but does not fix
    // its edges.
    val (fw, fh) = ShareCardTemplatesRenderer.fitSize(bmp.width, bmp.height, boxW, boxH)
    val l = cx - fw / 2f
    val t = cy - fh / 2f
    val r = cx + fw / 2f
    val b = cy + fh / 2f
    val dst = RectF(l, t, r, b)
    canvas.save()
    if (cornerRadius > 0f) {
      val path = Path().apply { addRoundRect(dst, cornerRadius, cornerRadius, Path.Direction.CW) }
      canvas.clipPath(path)
    }
    // A null source rect draws the whole bitmap scaled into dst, and FILTER_BITMAP_FLAG smooths
    // the scaling.
    canvas.drawBitmap(bmp, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    canvas.restore()
  }

  override fun drawCutoutSticker(
    image: PosterImage,
    cx: Float,
    cy: Float,
    boxW: Float,
    boxH: Float,
    outlinePt: Float,
    outlineArgb: Int,
    shadowArgb: Int,
  ) {
    val bmp = image.androidBitmap ?: return
    ShareCardTemplatesRenderer.drawStickerBitmap(
      canvas,
      bmp,
      cx,
      cy,
      boxW,
      boxH,
      outlinePt,
      outlineArgb,
      shadowArgb,
      0f,
    )
  }

  override fun drawCleanQrIcon(qrImage: PosterImage, rightX: Float, centerY: Float, isNight: Boolean) {
    val bmp = qrImage.androidBitmap ?: return
    // At night the 26-unit code sits on a 30-unit light rounded backing with a 2-unit inset on
    // each side (2 + 26 + 2 = 30). In day mode the bare 26-unit code is drawn. Both are
    // right-aligned to rightX and centred on centerY.
    if (isNight) {
      val size = 30f
      val left = rightX - size
      val top = centerY - size / 2f
      drawRoundRect(left, top, rightX, top + size, 3f, 0xFFF5EFE6.toInt())
      val inset = 2f
      val dstLeft = left + inset
      val dstTop = top + inset
      val dst = RectF(dstLeft, dstTop, dstLeft + 26f, dstTop + 26f)
      canvas.drawBitmap(bmp, null, dst, Paint())
    } else {
      val size = 26f
      val left = rightX - size
      val top = centerY - size / 2f
      val dst = RectF(left, top, rightX, top + size)
      canvas.drawBitmap(bmp, null, dst, Paint())
    }
  }

  override fun measureTextWidth(text: String, font: PosterFontKind, sizePt: Float, trackingPt: Float): Float {
    // Colour does not affect width, so black stands in. Tracking is included so the measured width
    // matches what drawTextLine would draw.
    val paint = ShareCardTemplatesRenderer.makeTextPaint(sizePt, typefaceFor(font), Color.BLACK, trackingPt)
    return paint.measureText(text)
  }

  override fun textLineHeight(font: PosterFontKind, sizePt: Float): Float {
    val paint = ShareCardTemplatesRenderer.makeTextPaint(sizePt, typefaceFor(font), Color.BLACK)
    return ShareCardTemplatesRenderer.textLineHeight(paint)
  }

  override fun drawTextLine(
    text: String,
    x: Float,
    centerY: Float,
    font: PosterFontKind,
    sizePt: Float,
    colorArgb: Int,
    trackingPt: Float,
    maxWidth: Float?,
    minScale: Float,
    align: PosterTextAlign,
  ) {
    if (text.isEmpty()) return
    val paint = ShareCardTemplatesRenderer.makeTextPaint(sizePt, typefaceFor(font), colorArgb, trackingPt)
    var drawText = text
    // With a positive maxWidth, the size is first shrunk toward minScale to fit. If the text still
    // overflows at the shrunk size, it is ellipsized. A null or non-positive maxWidth draws at
    // full size with no limit.
    if (maxWidth != null && maxWidth > 0f) {
      val scale = ShareCardTemplatesRenderer.fitSingleLineTextSize(text, paint, maxWidth, minScale)
      paint.textSize = scale
      if (paint.measureText(text) > maxWidth) {
        drawText = ellipsize(text, paint, maxWidth)
      }
    }
    // align 用最终字号重新测宽
    val w = paint.measureText(drawText)
    // x is the left edge, centre or right edge depending on align. For example, a width of 80
    // centred at x 100 starts at 60.
    val drawX = when (align) {
      PosterTextAlign.LEFT -> x
      PosterTextAlign.CENTER -> x - w / 2f
      PosterTextAlign.RIGHT -> x - w
    }
    ShareCardTemplatesRenderer.drawSingleLineText(canvas, drawText, drawX, centerY, paint)
  }

  /**
   * Drops trailing characters one at a time until the prefix plus the ellipsis fits, measuring
   * once per character removed. Only the ellipsis is returned when it alone is too wide or when no
   * prefix fits.
   */
  private fun ellipsize(text: String, paint: TextPaint, maxWidth: Float): String {
    val ellipsis = "…"
    val ellipsisW = paint.measureText(ellipsis)
    if (ellipsisW >= maxWidth) return ellipsis
    var end = text.length
    while (end > 0 && paint.measureText(text, 0, end) + ellipsisW > maxWidth) {
      end -= 1
    }
    return if (end <= 0) ellipsis else text.substring(0, end) + ellipsis
  }
}
