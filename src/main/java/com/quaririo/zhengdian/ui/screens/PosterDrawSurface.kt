/*
 * Declares the drawing calls that poster layout code uses, with lengths as Float and colors as
 * ARGB ints, so that layout can draw shapes, images, text and icons without depending on a
 * concrete canvas. Besides the draw calls it has rotate, translate and clip calls next to save and
 * restore. It also has two measuring calls so that text can be sized before it is drawn.
 */
package com.quaririo.zhengdian.ui.screens

/**
 * 海报绘图抽象。
 *
 * 单位约定：长度用 Float，颜色为 ARGB。
 */
interface PosterDrawSurface {

    /**
     * Fills with one color and takes no bounds.
     */
    fun drawColor(argb: Int)

    /**
     * Takes the four edges, not a position and a size.
     */
    fun drawRect(left: Float, top: Float, right: Float, bottom: Float, fillArgb: Int)

    /**
     * The default shadowColor of 0 is fully transparent in ARGB, so leaving out the shadow
     * arguments gives no visible shadow.
     */
    fun drawRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        cornerRadiusPt: Float,
        fillColor: Int,
        shadowElevationPt: Float = 0f,
        shadowOffsetXPt: Float = 0f,
        shadowColor: Int = 0,
    )

    /**
     * Fills the circle; strokeCircle draws only its outline, at a given width.
     */
    fun drawCircle(cx: Float, cy: Float, radius: Float, fillArgb: Int)

    fun strokeCircle(
        cx: Float,
        cy: Float,
        radius: Float,
        strokeArgb: Int,
        strokeWidth: Float,
    )

    /**
     * With the defaults, a call needs only the endpoints, the color and the width; dashIntervals
     * is null and roundCap is false unless passed.
     */
    fun drawLine(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        strokeArgb: Int,
        strokeWidth: Float,
        dashIntervals: FloatArray? = null,
        roundCap: Boolean = false,
    )

    /**
     * 图片填满 [left,right]×[top,bottom]，超出部分裁掉。
     */
    fun drawImageCropped(
        image: PosterImage,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        cornerRadius: Float = 0f,
        alpha: Float = 1f,
    )

    /**
     * 抠图贴纸：放入 boxW×boxH 的框内，带描边和阴影。
     */
    fun drawCutoutSticker(
        image: PosterImage,
        cx: Float,
        cy: Float,
        boxW: Float,
        boxH: Float,
        outlinePt: Float,
        outlineArgb: Int,
        shadowArgb: Int,
    )

    /** 图片按等比例放入 boxW×boxH 的框内。 */
    fun drawImageFit(
        image: PosterImage,
        cx: Float,
        cy: Float,
        boxW: Float,
        boxH: Float,
        cornerRadius: Float = 0f,
    )

    /**
     * Placed by cx and cy together with an alignment; maxWidth defaults to null and minScale to 1,
     * so no width limit is given unless a caller passes one.
     */
    fun drawTextLine(
        text: String,
        cx: Float,
        cy: Float,
        kind: PosterFontKind,
        sizePt: Float,
        colorArgb: Int,
        letterSpacingEm: Float = 0f,
        /** 单行最大宽度 */
        maxWidth: Float? = null,
        minScale: Float = 1f,
        alignment: PosterTextAlign = PosterTextAlign.LEFT,
    )

    fun strokeRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        cornerRadius: Float,
        colorArgb: Int,
        strokeWidthPt: Float,
        dashIntervals: FloatArray? = null,
    )

    /** 纸张颗粒噪点 */
    fun drawPaperGrain(
        width: Float,
        height: Float,
        dotArgb: Int,
    )

    /**
     * 刀叉图标。
     */
    fun drawForkKnifeIcon(
        cx: Float,
        cy: Float,
        size: Float,
        strokeArgb: Int,
    )

    /**
     * Anchored by its right edge and vertical center rather than by a box.
     */
    fun drawCleanQrIcon(
        qrImage: PosterImage,
        rightX: Float,
        centerY: Float,
        isNight: Boolean,
    )

    /**
     * Tracking here is in points, while drawTextLine takes letter spacing in em, so measuring a
     * spaced line means passing the em value times sizePt.
     */
    fun measureTextWidth(
        text: String,
        font: PosterFontKind,
        sizePt: Float,
        trackingPt: Float = 0f,
    ): Float

    /**
     * The pivot defaults to the origin.
     */
    fun rotate(degrees: Float, px: Float = 0f, py: Float = 0f)

    fun translate(dx: Float, dy: Float)

    fun clipRect(left: Float, top: Float, right: Float, bottom: Float)

    fun clipRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
    )

    /** 与 [restore] 成对使用 */
    fun save()

    fun restore()

    /**
     * Gives the vertical step for one line, so layout can stack lines before drawing them.
     */
    fun textLineHeight(font: PosterFontKind, sizePt: Float): Float
}
