/*
 * Lets layout code run a complete poster pass purely to measure: the two text-metric queries go to
 * the wrapped surface, and every other call, whether it draws, clips or transforms, does nothing
 * and returns Unit. Since save, restore, translate, rotate and the clips are dropped as well, no
 * transform or clip state reaches the delegate, and measured widths never depend on where the text
 * would have been placed.
 */
package com.quaririo.zhengdian.ui.screens

/** 量字尺用的 PosterDrawSurface：拦截绘制，透传字宽。 */
internal class MeasureOnlyPosterDrawSurface(
    private val delegate: PosterDrawSurface,
) : PosterDrawSurface {
    /**
     * Passed through unchanged, tracking included, so a width measured here matches what the
     * delegate would measure during a real draw.
     */
    override fun measureTextWidth(text: String, font: PosterFontKind, sizePt: Float, trackingPt: Float): Float =
        delegate.measureTextWidth(text, font, sizePt, trackingPt)

    /**
     * Line height also comes straight from the delegate; it is the only other value this surface
     * returns.
     */
    override fun textLineHeight(font: PosterFontKind, sizePt: Float): Float =
        delegate.textLineHeight(font, sizePt)

    /**
     * Every call from here on is a silent no-op: no error, nothing recorded, nothing painted.
     */
    override fun drawColor(argb: Int) = Unit
    override fun save() = Unit
    override fun restore() = Unit
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float) = Unit
    override fun clipRoundRect(left: Float, top: Float, right: Float, bottom: Float, radius: Float) = Unit
    override fun translate(dx: Float, dy: Float) = Unit
    override fun rotate(degrees: Float, px: Float, py: Float) = Unit
    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, fillArgb: Int) = Unit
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
    ) = Unit

    override fun drawImageFit(image: PosterImage, cx: Float, cy: Float, boxW: Float, boxH: Float, cornerRadius: Float) = Unit
    override fun drawImageCropped(
        image: PosterImage,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        cornerRadius: Float,
        alpha: Float,
    ) = Unit

    override fun drawCutoutSticker(
        image: PosterImage,
        cx: Float,
        cy: Float,
        boxW: Float,
        boxH: Float,
        outlinePt: Float,
        outlineArgb: Int,
        shadowArgb: Int,
    ) = Unit

    /**
     * Dropped like the rest, so no shrink toward minScale to fit maxWidth happens here; only
     * measureTextWidth reports widths.
     */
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
    ) = Unit

    override fun drawCircle(cx: Float, cy: Float, radius: Float, fillArgb: Int) = Unit
    override fun strokeCircle(cx: Float, cy: Float, radius: Float, strokeArgb: Int, strokeWidth: Float) = Unit
    override fun drawLine(x1: Float, y1: Float, x2: Float, y2: Float, strokeArgb: Int, strokeWidth: Float, dashIntervals: FloatArray?, roundCap: Boolean) = Unit
    override fun strokeRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        strokeArgb: Int,
        strokeWidth: Float,
        dashIntervals: FloatArray?,
    ) = Unit

    override fun drawPaperGrain(width: Float, height: Float, dotArgb: Int) = Unit
    override fun drawForkKnifeIcon(cx: Float, cy: Float, size: Float, strokeArgb: Int) = Unit
    override fun drawCleanQrIcon(qrImage: PosterImage, rightX: Float, centerY: Float, isNight: Boolean) = Unit
}
