/*
 * Turns a segmentation mask of a curved sticker, or a hand-placed quad, into geometry and then
 * into flattened bitmaps. The mask-based entry points first keep the largest connected blob inside
 * the letterboxed content area. From that blob they derive a plain normalized box, a curved quad
 * with per-edge sag factors, or a rotated crop context. unwarpWithAlignment and
 * unwarpCylindricalCrop resample a source bitmap directly from that geometry. prepareUVDocInput
 * builds a padded, background-filled input image from a crop context, and finalizeUVDocUnwarp
 * checks the returned UV grid and resamples the source through it with the same context, so both
 * calls must receive the same UVDocCropContext and source frame.
 */
package com.quaririo.zhengdian.data.cutout

import android.graphics.Bitmap
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Holds no mutable state and every call allocates its own buffers. All pixel and mask arrays are
 * row-major, indexed as y * width + x, and colors are packed ARGB ints whose output alpha is
 * always forced to 0xFF.
 */
object CupStickerUnwarper {

    /**
     * Red, green and blue of the fill color written by prepareUVDocInputPixels where a sample
     * lands outside the source and blended in where the soft sticker mask is below 1.
     */
    const val UVDOC_BG_B = 26
    const val UVDOC_BG_G = 24
    const val UVDOC_BG_R = 24
    /**
     * Default row and column counts of the UV grid. unwarpPixelsWithUVGrid uses fixed sample rows
     * 2, 22, 42 and columns 2, 15, 28 whenever the grid is at least this size, so those indices
     * rely on these minimums.
     */
    const val UVDOC_GRID_HEIGHT = 45
    const val UVDOC_GRID_WIDTH = 31
    /**
     * Default height and width, in pixels, of the image built by prepareUVDocInput and
     * prepareUVDocInputPixels.
     */
    const val UVDOC_INPUT_HEIGHT = 712
    const val UVDOC_INPUT_WIDTH = 488
    /**
     * Padding per side as a fraction of the tight span. Contexts set crop size = span * (1 + 2 *
     * padFrac), so 0.08 makes the crop 1.16 times the span on each axis.
     */
    const val UVDOC_PAD_FRAC = 0.08

    /**
     * Full maskSize x maskSize array that is 1 only on the chosen component, plus its pixel count
     * and inclusive bounding box in mask coordinates. Callers scan only the box and read neighbors
     * from the full array.
     */
    private data class ComponentMask(
        val binary: ByteArray,
        val count: Int,
        val minX: Int,
        val minY: Int,
        val maxX: Int,
        val maxY: Int,
    )

    /**
     * Fits a srcW x srcH image into an inputSize square with its aspect kept and centers it.
     * Example: 1000 x 500 into 512 gives scale 0.512, scaled size 512 x 256, padX 0 and padY 128.
     * The mask-based methods below need this same LetterboxInfo to map mask pixels back to source
     * fractions.
     */
    fun computeLetterbox(
        srcW: Int,
        srcH: Int,
        inputSize: Int = 512,
    ): LetterboxInfo {
        /**
         * Non-positive sizes throw IllegalArgumentException instead of producing an infinite
         * scale.
         */
        require(srcW > 0 && srcH > 0 && inputSize > 0)
        val scale = minOf(inputSize.toFloat() / srcW, inputSize.toFloat() / srcH)
        /**
         * Rounding can land one past inputSize, so each side is clamped to 1..inputSize. The
         * padding uses integer division, so an odd leftover pixel ends up on the right or bottom
         * side.
         */
        val scaledW = (srcW * scale).roundToInt().coerceIn(1, inputSize)
        val scaledH = (srcH * scale).roundToInt().coerceIn(1, inputSize)
        val padX = (inputSize - scaledW) / 2
        val padY = (inputSize - scaledH) / 2
        return LetterboxInfo(inputSize, scaledW, scaledH, padX, padY)
    }

    /**
     * Fits a four-sided curved outline to the largest mask blob and returns its corners in
     * normalized source coordinates, plus sag factors that unwarpWithAlignment consumes. It works
     * in a frame rotated to the blob's minimum-area rectangle and fits one robust parabola per
     * edge from the middle band of boundary points. It then intersects neighboring edges for the
     * corners and measures each edge's midpoint offset. Any stage with too little data, corners
     * closer than 6 mask pixels or a collapsed axis returns null.
     */
    fun fitCurvedAlignmentFromMask(
        mask: ByteArray,
        maskSize: Int,
        letterbox: LetterboxInfo,
        threshold: Int = 128,
        minAreaRatio: Float = 0.008f,
        maxAreaRatio: Float = 0.99f,
    ): StickerAlignment? {
        val component = extractLargestComponent(
            mask = mask,
            maskSize = maskSize,
            letterbox = letterbox,
            threshold = threshold,
            minAreaRatio = minAreaRatio,
            maxAreaRatio = maxAreaRatio,
        ) ?: return null
        val componentMask = component.binary

        // Collects boundary pixels of the component in mask coordinates. A pixel counts when it is
        // set and touches an unset 4-neighbor or the mask border.
        val boundaryXs = ArrayList<Double>(maskSize * 2)
        val boundaryYs = ArrayList<Double>(maskSize * 2)
        for (y in component.minY..component.maxY) {
            val rowOffset = y * maskSize
            for (x in component.minX..component.maxX) {
                val index = rowOffset + x
                if (componentMask[index] == 0.toByte()) continue
                // The border tests come first and short-circuit, so the neighbor reads after them
                // never index outside the array for pixels on the mask's edge.
                val isBoundary = x == 0 || x == maskSize - 1 || y == 0 || y == maskSize - 1 ||
                    componentMask[index - 1] == 0.toByte() ||
                    componentMask[index + 1] == 0.toByte() ||
                    componentMask[index - maskSize] == 0.toByte() ||
                    componentMask[index + maskSize] == 0.toByte()
                if (isBoundary) {
                    // Adding 0.5 places each point at its pixel's center, so later spans and
                    // intersections are in continuous mask-pixel units.
                    boundaryXs.add(x + 0.5)
                    boundaryYs.add(y + 0.5)
                }
            }
        }
        // Fewer than 24 boundary points cannot fill the per-edge bins below, so the fit gives up
        // early.
        if (boundaryXs.size < 24) return null

        // The centroid is taken over boundary points, not over filled pixels. Centering on it
        // keeps the rotated coordinates small and gives the origin that toNorm adds back.
        var cx = 0.0
        var cy = 0.0
        boundaryXs.indices.forEach {
            cx += boundaryXs[it]
            cy += boundaryYs[it]
        }
        cx /= boundaryXs.size
        cy /= boundaryYs.size
        val centeredX = DoubleArray(boundaryXs.size) { boundaryXs[it] - cx }
        val centeredY = DoubleArray(boundaryXs.size) { boundaryYs[it] - cy }

        // Rotates all centered boundary points by angleDeg into (u, v) and returns the area of
        // their axis-aligned bounding box in that frame. The angle giving the smallest area is
        // taken as the sticker's orientation.
        fun rectArea(angleDeg: Double): Double {
            val theta = Math.toRadians(angleDeg)
            val cosT = cos(theta)
            val sinT = sin(theta)
            var minU = Double.POSITIVE_INFINITY
            var minV = Double.POSITIVE_INFINITY
            var maxU = Double.NEGATIVE_INFINITY
            var maxV = Double.NEGATIVE_INFINITY
            for (i in centeredX.indices) {
                val px = centeredX[i]
                val py = centeredY[i]
                val u = px * cosT + py * sinT
                val v = -px * sinT + py * cosT
                if (u < minU) minU = u
                if (u > maxU) maxU = u
                if (v < minV) minV = v
                if (v > maxV) maxV = v
            }
            return (maxU - minU) * (maxV - minV)
        }

        // Coarse search over 29 angles from -28 to 28 degrees in 2 degree steps. A strict
        // less-than keeps the first angle on ties, and the 1e-6 slack lets the float loop reach 28
        // exactly.
        var bestAngle = 0.0
        var bestArea = Double.POSITIVE_INFINITY
        var angle = -28.0
        while (angle <= 28.000001) {
            val area = rectArea(angle)
            if (area < bestArea) {
                bestArea = area
                bestAngle = angle
            }
            angle += 2.0
        }
        // Fine search in 0.25 degree steps within 2.5 degrees of the coarse winner, clipped to the
        // same range. It only replaces the coarse result when an area is strictly smaller.
        angle = max(-28.0, bestAngle - 2.5)
        val fineEnd = min(28.0, bestAngle + 2.5)
        while (angle <= fineEnd + 1e-6) {
            val area = rectArea(angle)
            if (area < bestArea) {
                bestArea = area
                bestAngle = angle
            }
            angle += 0.25
        }

        // Projects every boundary point into the winning frame and keeps the extents. u runs along
        // the rotated width and v along the rotated height.
        val theta = Math.toRadians(bestAngle)
        val cosT = cos(theta)
        val sinT = sin(theta)
        val us = DoubleArray(centeredX.size)
        val vs = DoubleArray(centeredX.size)
        var minU = Double.POSITIVE_INFINITY
        var maxU = Double.NEGATIVE_INFINITY
        var minV = Double.POSITIVE_INFINITY
        var maxV = Double.NEGATIVE_INFINITY
        for (i in centeredX.indices) {
            val px = centeredX[i]
            val py = centeredY[i]
            val u = px * cosT + py * sinT
            val v = -px * sinT + py * cosT
            us[i] = u
            vs[i] = v
            if (u < minU) minU = u
            if (u > maxU) maxU = u
            if (v < minV) minV = v
            if (v > maxV) maxV = v
        }
        // Spans are floored at 8 mask pixels so band widths, parabola scales and sag limits never
        // collapse to zero on a tiny blob.
        val spanU = max(8.0, maxU - minU)
        val spanV = max(8.0, maxV - minV)

        // 中间稳定区域：只取中间 72% 的带区拟合边缘，避开角点干扰。
        val rowStartV = minV + spanV * 0.14
        val rowSpanV = spanV * 0.72
        // The band is split into 48 bins along v. Each bin keeps the smallest and largest u of its
        // points, giving one left-edge and one right-edge sample per occupied bin. Example: with
        // rowSpanV 144, a point 75 above rowStartV falls in bin 48 * 75 / 144 = 25.
        val rowMinU = DoubleArray(48) { Double.POSITIVE_INFINITY }
        val rowMaxU = DoubleArray(48) { Double.NEGATIVE_INFINITY }
        val rowBins = BooleanArray(48)
        for (i in us.indices) {
            val v = vs[i]
            if (v < rowStartV || v > rowStartV + rowSpanV) continue
            // A point exactly on the band's far end computes bin 48, so the index is clamped to
            // the last bin.
            val bin = (48 * ((v - rowStartV) / rowSpanV)).toInt().coerceIn(0, 47)
            rowBins[bin] = true
            val u = us[i]
            if (u < rowMinU[bin]) rowMinU[bin] = u
            if (u > rowMaxU[bin]) rowMaxU[bin] = u
        }
        val leftPts = ArrayList<Pair<Double, Double>>(48)
        val rightPts = ArrayList<Pair<Double, Double>>(48)
        for (bin in 0 until 48) {
            if (!rowBins[bin]) continue
            // Each edge sample is placed at the center of its bin in v and paired with that bin's
            // extreme u, so the pairs are (v, u) for the side edges.
            val v = (bin + 0.5) * (rowSpanV / 48) + rowStartV
            leftPts.add(v to rowMinU[bin])
            rightPts.add(v to rowMaxU[bin])
        }

        // Same binning across the middle 72% of u, keeping the smallest v per bin for the top edge
        // and the largest for the bottom edge, stored as (u, v) pairs.
        val colStartU = minU + spanU * 0.14
        val colSpanU = 0.72 * spanU
        val colMinV = DoubleArray(48) { Double.POSITIVE_INFINITY }
        val colMaxV = DoubleArray(48) { Double.NEGATIVE_INFINITY }
        val colBins = BooleanArray(48)
        for (i in us.indices) {
            val u = us[i]
            if (u < colStartU || u > colStartU + colSpanU) continue
            val bin = ((u - colStartU) / colSpanU * 48).toInt().coerceIn(0, 47)
            colBins[bin] = true
            val v = vs[i]
            if (v < colMinV[bin]) colMinV[bin] = v
            if (v > colMaxV[bin]) colMaxV[bin] = v
        }
        val topPts = ArrayList<Pair<Double, Double>>(48)
        val bottomPts = ArrayList<Pair<Double, Double>>(48)
        for (bin in 0 until 48) {
            if (!colBins[bin]) continue
            val u = colStartU + (bin + 0.5) * (colSpanU / 48)
            topPts.add(u to colMinV[bin])
            bottomPts.add(u to colMaxV[bin])
        }
        // Each edge needs at least 6 occupied bins, giving the three-term robust fit twice as many
        // samples as unknowns.
        if (leftPts.size < 6 || rightPts.size < 6 || topPts.size < 6 || bottomPts.size < 6) return null

        // 左右边为 u(v)，上下边为 v(u)。
        val leftCurve = fitRobustParabola(leftPts, scale = spanV * 0.5, maxSag = 0.065 * spanU) ?: return null
        // The side edges may bend at most 6.5% of the width, measured half a height from center.
        // The top and bottom may bend 22% of the height and become straight lines when the
        // unclamped bend exceeds 35% of the height. Example: spanU 200 caps a side edge's bend at
        // 13 mask pixels. Any failed fit makes the whole alignment null.
        val rightCurve = fitRobustParabola(rightPts, scale = spanV * 0.5, maxSag = 0.065 * spanU) ?: return null
        val topCurve = fitRobustParabola(
            topPts,
            scale = spanU * 0.5,
            maxSag = 0.22 * spanV,
            fallbackLinearLimit = spanV * 0.35,
        ) ?: return null
        val bottomCurve = fitRobustParabola(
            bottomPts,
            scale = spanU * 0.5,
            maxSag = 0.22 * spanV,
            fallbackLinearLimit = spanV * 0.35,
        ) ?: return null

        // Finds where a u(v) side curve meets a v(u) top or bottom curve by fixed-point iteration.
        // It starts at b's value at u = 0 (the centroid column), alternates between v to u through
        // a and u to v through b for 8 rounds, and returns the pair as (u, v).
        fun intersect(a: Parabola1D, b: Parabola1D): Pair<Double, Double> {
            var x = b.c0
            repeat(8) {
                val y = a.eval(x)
                val bx = b.eval(y)
                x = bx
            }
            return a.eval(x) to x
        }

        // Corners come back as (u, v) in the rotated frame: first is the coordinate along the
        // width and second is along the height.
        val tl = intersect(leftCurve, topCurve)
        val tr = intersect(rightCurve, topCurve)
        val br = intersect(rightCurve, bottomCurve)
        val bl = intersect(leftCurve, bottomCurve)
        // Rejects layouts where corners are out of order or closer than 6 mask pixels on either
        // axis, such as crossed or degenerate fits.
        if (tr.first <= tl.first + 6.0 || br.first <= bl.first + 6.0 || bl.second <= tl.second + 6.0 || br.second <= tr.second + 6.0) {
            return null
        }

        // Edge midpoints are taken on the fitted curves halfway between the two corners. For the
        // top and bottom edges that is halfway in u, and for the sides it is halfway in v.
        val topMid = ((tl.first + tr.first) * 0.5) to topCurve.eval((tl.first + tr.first) * 0.5)
        val bottomMid = ((bl.first + br.first) * 0.5) to bottomCurve.eval((bl.first + br.first) * 0.5)
        val leftMid = leftCurve.eval(((tl.second + bl.second) * 0.5)) to ((tl.second + bl.second) * 0.5)
        val rightMid = rightCurve.eval(((tr.second + br.second) * 0.5)) to ((tr.second + br.second) * 0.5)

        // Undoes the rotation and centering to get mask pixels, removes the letterbox padding and
        // divides by the scaled content size. The result is a fraction of the source image.
        // Example: padY 128, scaledH 256 and a raw y of 256 gives 0.5, while points in the padding
        // fall outside 0..1.
        fun toNorm(pair: Pair<Double, Double>): NormPoint {
            val rawX = pair.first * cosT + cx + pair.second * (-sinT)
            val rawY = pair.first * sinT + cy + pair.second * cosT
            val xNorm = (rawX - letterbox.padX) / letterbox.scaledW.coerceAtLeast(1).toDouble()
            val yNorm = (rawY - letterbox.padY) / letterbox.scaledH.coerceAtLeast(1).toDouble()
            return NormPoint(xNorm, yNorm)
        }

        val tlNorm = toNorm(tl)
        val topMidNorm = toNorm(topMid)
        val trNorm = toNorm(tr)
        val rightMidNorm = toNorm(rightMid)
        val brNorm = toNorm(br)
        val bottomMidNorm = toNorm(bottomMid)
        val blNorm = toNorm(bl)
        val leftMidNorm = toNorm(leftMid)

        // Mean of the two horizontal edge vectors and of the two vertical edge vectors.
        // unwarpWithAlignment recomputes these same averages from the corners, so sag factors
        // expressed against them round-trip.
        val xAxisX = ((trNorm.x - tlNorm.x) + (brNorm.x - blNorm.x)) * 0.5
        val xAxisY = ((trNorm.y - tlNorm.y) + (brNorm.y - blNorm.y)) * 0.5
        val yAxisX = ((blNorm.x - tlNorm.x) + (brNorm.x - trNorm.x)) * 0.5
        val yAxisY = ((blNorm.y - tlNorm.y) + (brNorm.y - trNorm.y)) * 0.5
        // Squared lengths are floored at 1e-5 so sagFactor never divides by zero. The explicit
        // length check right after rejects axes shorter than 4% of the image.
        val xLenSq = (xAxisX * xAxisX + xAxisY * xAxisY).coerceAtLeast(1e-5)
        val yLenSq = (yAxisX * yAxisX + yAxisY * yAxisY).coerceAtLeast(1e-5)
        if (hypot(xAxisX, xAxisY) < 0.04 || hypot(yAxisX, yAxisY) < 0.04) return null

        // Projects the offset of an edge's curve midpoint from its chord midpoint onto the axis
        // across that edge and divides by the squared axis length, giving the offset as a fraction
        // of that axis. Example: a y axis of (0, 0.5) and a top midpoint 0.05 below its chord
        // gives 0.025 / 0.25 = 0.1.
        fun sagFactor(midNorm: NormPoint, p0: NormPoint, p1: NormPoint, axisX: Double, axisY: Double, axisLenSq: Double, maxFactor: Double, minFactor: Double): Double {
            val baseX = (p0.x + p1.x) * 0.5
            val baseY = (p0.y + p1.y) * 0.5
            val sagX = midNorm.x - baseX
            val sagY = midNorm.y - baseY
            val dot = sagX * axisX + sagY * axisY
            return (dot / axisLenSq).coerceIn(minFactor, maxFactor)
        }

        // 上下边的弯曲沿纵轴度量，左右边的弯曲沿横轴度量。
        val topSag = sagFactor(topMidNorm, tlNorm, trNorm, yAxisX, yAxisY, yLenSq, maxFactor = 0.26, minFactor = -0.1)
        // The ranges are asymmetric: the top and bottom may bulge further toward the sticker's
        // bottom (up to 0.26 and 0.28) than toward its top (-0.1). The sides are limited to plus
        // or minus 0.12 along the left-to-right axis.
        val bottomSag = sagFactor(bottomMidNorm, blNorm, brNorm, yAxisX, yAxisY, yLenSq, maxFactor = 0.28, minFactor = -0.1)
        val leftSag = sagFactor(leftMidNorm, tlNorm, blNorm, xAxisX, xAxisY, xLenSq, maxFactor = 0.12, minFactor = -0.12)
        val rightSag = sagFactor(rightMidNorm, trNorm, brNorm, xAxisX, xAxisY, xLenSq, maxFactor = 0.12, minFactor = -0.12)

        // The ridge is fixed at the horizontal middle, which unwarpWithAlignment treats as the
        // cylinder's axis.
        return StickerAlignment(
            topLeft = tlNorm,
            topRight = trNorm,
            bottomRight = brNorm,
            bottomLeft = blNorm,
            topCurveSag = topSag,
            bottomCurveSag = bottomSag,
            leftCurveSag = leftSag,
            rightCurveSag = rightSag,
            cylinderRidgeS0 = 0.5,
        )
    }

    /**
     * Resamples the source into a flat bitmap from a curved quad. Output columns follow a sine
     * mapping around the ridge and rows are spaced linearly. Each output pixel is placed with a
     * Coons patch whose four boundary curves are the corner-to-corner lines plus a sag bulge.
     * Coordinates in alignment are fractions of the source, and a sample falling outside is
     * clamped to the nearest edge pixel.
     */
    fun unwarpWithAlignment(
        source: Bitmap,
        alignment: StickerAlignment,
        maxOutputEdge: Int = 960,
        insetMargin: Double = 0.006,
    ): Bitmap {
        val srcW = source.width
        val srcH = source.height
        val tl = alignment.topLeft
        val tr = alignment.topRight
        val br = alignment.bottomRight
        val bl = alignment.bottomLeft
        // Axes are recomputed the same way fitCurvedAlignmentFromMask built them, so the stored
        // sag factors scale the same vectors here.
        val xAxisX = ((tr.x - tl.x) + (br.x - bl.x)) * 0.5
        val xAxisY = ((tr.y - tl.y) + (br.y - bl.y)) * 0.5
        val yAxisX = ((bl.x - tl.x) + (br.x - tr.x)) * 0.5
        val yAxisY = ((bl.y - tl.y) + (br.y - tr.y)) * 0.5
        // Axis lengths are converted to pixels with separate width and height factors, because
        // normalized x and y have different pixel sizes on non-square sources.
        val xLenPx = hypot(xAxisX * srcW, xAxisY * srcH)
        val yLenPx = hypot(yAxisX * srcW, yAxisY * srcH)
        // The width is stretched by 1.12 before the ratio is clamped to 0.55..1.8. Example: axes
        // of 400 and 500 px give 0.896, so outW = round(960 * 0.896) = 860 and outH stays 960. The
        // short side never drops below 320.
        val aspectRatio = ((xLenPx * 1.12) / yLenPx.coerceAtLeast(1.0)).coerceIn(0.55, 1.8)
        var outW = maxOutputEdge
        var outH = maxOutputEdge
        if (aspectRatio >= 1.0) {
            outH = (maxOutputEdge / aspectRatio).roundToInt().coerceIn(320, maxOutputEdge)
        } else {
            outW = (maxOutputEdge * aspectRatio).roundToInt().coerceIn(320, maxOutputEdge)
        }

        // Copies the full source into an array once, so the inner loop indexes ints instead of
        // calling Bitmap per pixel.
        val srcPixels = IntArray(srcW * srcH)
        source.getPixels(srcPixels, 0, srcW, 0, 0, srcW, srcH)
        val outPixels = IntArray(outW * outH)

        // 横向按圆柱投影分布采样列：以 cylinderRidgeS0 为脊线做正弦映射。
        val s0 = alignment.cylinderRidgeS0.coerceIn(0.22, 0.78)
        // Columns span 0.72 radians of arc in total, split around the ridge s0, which is clamped
        // to 0.22..0.78. Because the sine flattens away from the ridge, evenly spaced output
        // columns sample the edges more densely near the sides, which widens those regions.
        val angleRange = 0.72
        val sin0 = sin((0.0 - s0) * angleRange)
        val sin1 = sin((1.0 - s0) * angleRange)
        val denomSin = max(1e-5, sin1 - sin0)
        // insetMargin is trimmed from both ends of each axis, so the first and last output samples
        // sit slightly inside the quad rather than on its outline.
        val marginActive = 1.0 - insetMargin * 2.0
        val topXCache = DoubleArray(outW)
        val topYCache = DoubleArray(outW)
        val botXCache = DoubleArray(outW)
        val botYCache = DoubleArray(outW)
        val u01Cache = DoubleArray(outW)
        for (x in 0 until outW) {
            // The output column center is mapped into the inset range [insetMargin, 1 -
            // insetMargin].
            val ru = insetMargin + marginActive * (((x + 0.5) / outW.toDouble()))
            val angle = (ru - s0) * angleRange
            val sinVal = sin(angle)
            // The sine is rescaled so ru = 0 maps to 0 and ru = 1 maps to 1. Example with s0 0.5:
            // sin(-0.36) = -0.3523 and sin(0.36) = 0.3523. The quarter column ru = 0.25 gives
            // sin(-0.18) = -0.1790 and u01 = 0.1733 / 0.7046, about 0.246.
            val u01 = (sinVal - sin0) / denomSin
            val oneMinusU = 1.0 - u01
            // The bulge is 0 at both corners and 1 at u01 = 0.5. Multiplied by a sag factor and
            // the axis, it shifts the edge midpoint by exactly the offset sagFactor measured.
            val horizontalBulge = 4.0 * u01 * oneMinusU

            // Top and bottom boundary points for this column are computed once and cached, because
            // every output row reuses them.
            val topX = tl.x * oneMinusU + tr.x * u01 +
                alignment.topCurveSag * horizontalBulge * yAxisX
            val topY = tl.y * oneMinusU + tr.y * u01 +
                alignment.topCurveSag * horizontalBulge * yAxisY
            val bottomX = bl.x * oneMinusU + br.x * u01 +
                alignment.bottomCurveSag * horizontalBulge * yAxisX
            val bottomY = bl.y * oneMinusU + br.y * u01 +
                alignment.bottomCurveSag * horizontalBulge * yAxisY

            topXCache[x] = topX
            topYCache[x] = topY
            botXCache[x] = bottomX
            botYCache[x] = bottomY
            u01Cache[x] = u01
        }

        // 纵向线性采样，四条边曲线按 Coons 曲面混合。
        for (y in 0 until outH) {
            // Rows use the inset range linearly, without the sine mapping applied to columns.
            val rv = insetMargin + marginActive * (((y + 0.5) / outH.toDouble()))
            val v01 = rv
            val verticalBulge = 4.0 * v01 * (1.0 - v01)

            // Left and right boundary points for this row bulge along the x axis by their sag
            // factors, peaking at mid-height.
            val leftX = tl.x * (1.0 - v01) + bl.x * v01 +
                alignment.leftCurveSag * verticalBulge * xAxisX
            val leftY = tl.y * (1.0 - v01) + bl.y * v01 +
                alignment.leftCurveSag * verticalBulge * xAxisY
            val rightX = tr.x * (1.0 - v01) + br.x * v01 +
                alignment.rightCurveSag * verticalBulge * xAxisX
            val rightY = tr.y * (1.0 - v01) + br.y * v01 +
                alignment.rightCurveSag * verticalBulge * xAxisY

            val outOffset = y * outW
            for (x in 0 until outW) {
                val horizontal = u01Cache[x]
                val orthoHorizontal = 1.0 - horizontal
                val orthoVertical = 1.0 - v01

                // Bilinear corner weights for the same (u, v). They give the plain quad point that
                // the Coons blend subtracts.
                val wTopLeft = orthoHorizontal * orthoVertical
                val wTopRight = horizontal * orthoVertical
                val wBottomRight = horizontal * v01
                val wBottomLeft = orthoHorizontal * v01

                val baseX = tl.x * wTopLeft + tr.x * wTopRight + br.x * wBottomRight + bl.x * wBottomLeft
                val baseY = wTopLeft * tl.y + wTopRight * tr.y + wBottomRight * br.y + wBottomLeft * bl.y

                // Coons patch: the blend of the left and right curves plus the blend of the top
                // and bottom curves, minus the bilinear quad. The result follows all four curved
                // edges exactly and interpolates smoothly inside.
                val sx = orthoHorizontal * leftX + horizontal * rightX +
                    topXCache[x] * orthoVertical + botXCache[x] * v01 - baseX
                val sy = orthoHorizontal * leftY + horizontal * rightY +
                    topYCache[x] * orthoVertical + botYCache[x] * v01 - baseY

                // Normalized coordinates are scaled by size - 1 and clamped, so sampleBilinear
                // sees pixel-index positions and points outside the quad repeat the border pixels.
                outPixels[outOffset + x] = sampleBilinear(
                    pixels = srcPixels,
                    w = srcW,
                    h = srcH,
                    x = (sx * (srcW - 1)).toFloat().coerceIn(0f, (srcW - 1).toFloat()),
                    y = (sy * (srcH - 1)).toFloat().coerceIn(0f, (srcH - 1).toFloat()),
                )
            }
        }

        // Returns a new bitmap every time. The caller still owns source, which is never modified.
        return Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888).apply {
            setPixels(outPixels, 0, outW, 0, 0, outW, outH)
        }
    }

    /**
     * Evens out uneven paper lighting and lightly sharpens. It builds a coarse grid of
     * block-average colors, spreads each cell to its brightest 3x3 neighbor, smooths with a 3x3
     * mean and interpolates that background per pixel. Each channel is then scaled toward fixed
     * target levels and blended with the original by blend, and an optional 3x3 unsharp mask
     * follows. Alpha is dropped to opaque.
     */
    fun restorePaperAppearance(
        source: Bitmap,
        blend: Float = 0.72f,
        unsharpAmount: Float = 0.18f,
    ): Bitmap {
        val w = source.width
        val h = source.height
        // Images smaller than 16 px on a side come back as an unchanged ARGB_8888 copy, so callers
        // always receive a new bitmap.
        if (w < 16 || h < 16) return source.copy(Bitmap.Config.ARGB_8888, false)

        val pixels = IntArray(w * h)
        source.getPixels(pixels, 0, w, 0, 0, w, h)

        // About one grid cell per 24 px, clamped to 12..32 cells per axis. Example: 480 px wide
        // gives 20 cells, 200 px gives 12 and 1000 px gives 32.
        val sampleGW = (w / 24).coerceIn(12, 32)
        val sampleGH = (h / 24).coerceIn(12, 32)
        val sumR = FloatArray(sampleGW * sampleGH)
        val sumG = FloatArray(sampleGW * sampleGH)
        val sumB = FloatArray(sampleGW * sampleGH)
        for (gy in 0 until sampleGH) {
            val y0 = gy * h / sampleGH
            // The end of each cell is forced past its start, so a cell keeps at least one pixel
            // even when the grid has more cells than the image has pixels.
            val y1 = ((gy + 1) * h / sampleGH).coerceAtLeast(y0 + 1).coerceAtMost(h)
            for (gx in 0 until sampleGW) {
                val x0 = gx * w / sampleGW
                val x1 = ((gx + 1) * w / sampleGW).coerceAtLeast(x0 + 1).coerceAtMost(w)
                var r = 0L
                var g = 0L
                var b = 0L
                var count = 0
                // Each cell is subsampled on a grid of roughly 8 x 8 points instead of summing
                // every pixel. The step is at least 1, so small cells are read fully.
                val stepY = max(1, (y1 - y0) / 8)
                val stepX = max(1, (x1 - x0) / 8)
                var y = y0
                while (y < y1) {
                    val rowOffset = y * w
                    var x = x0
                    while (x < x1) {
                        val px = pixels[rowOffset + x]
                        val pr = (px shr 16) and 0xFF
                        val pg = (px shr 8) and 0xFF
                        val pb = px and 0xFF
                        r += pr
                        g += pg
                        b += pb
                        count += 1
                        x += stepX
                    }
                    y += stepY
                }
                val gi = gy * sampleGW + gx
                // Each cell holds at least its first pixel, so count is never 0 here. The guard
                // only prevents a division by zero.
                val inv = if (count > 0) 1f / count else 1f
                sumR[gi] = r * inv
                sumG[gi] = g * inv
                sumB[gi] = b * inv
            }
        }

        // 3x3 局部取最大，估计纸面背景亮度。
        val maxR = FloatArray(sumR.size)
        // A 3x3 maximum over cells with clamped edges picks the brightest nearby block, on the
        // assumption that the brightest block is bare paper rather than ink.
        val maxG = FloatArray(sumG.size)
        val maxB = FloatArray(sumB.size)
        for (gy in 0 until sampleGH) {
            for (gx in 0 until sampleGW) {
                var mr = 0f
                var mg = 0f
                var mb = 0f
                for (oy in -1..1) {
                    val sy = (gy + oy).coerceIn(0, sampleGH - 1)
                    val row = sy * sampleGW
                    for (ox in -1..1) {
                        val sx = (gx + ox).coerceIn(0, sampleGW - 1)
                        val si = row + sx
                        if (sumR[si] > mr) mr = sumR[si]
                        if (sumG[si] > mg) mg = sumG[si]
                        if (sumB[si] > mb) mb = sumB[si]
                    }
                }
                val gi = gy * sampleGW + gx
                maxR[gi] = mr
                maxG[gi] = mg
                maxB[gi] = mb
            }
        }

        // A 3x3 mean of the maxima smooths block edges. The floor of 48 keeps dark regions from
        // getting an extreme gain: the largest red gain is 242 / 48, about 5.
        val normR = FloatArray(sumR.size)
        val normG = FloatArray(sumG.size)
        val normB = FloatArray(sumB.size)
        for (gy in 0 until sampleGH) {
            for (gx in 0 until sampleGW) {
                var mr = 0f
                var mg = 0f
                var mb = 0f
                for (oy in -1..1) {
                    val sy = (gy + oy).coerceIn(0, sampleGH - 1)
                    val row = sy * sampleGW
                    for (ox in -1..1) {
                        val sx = (gx + ox).coerceIn(0, sampleGW - 1)
                        val si = row + sx
                        mr += maxR[si]
                        mg += maxG[si]
                        mb += maxB[si]
                    }
                }
                val gi = gy * sampleGW + gx
                normR[gi] = max(48f, mr / 9f)
                normG[gi] = max(48f, mg / 9f)
                normB[gi] = max(48f, mb / 9f)
            }
        }

        // 按背景亮度做平场校正，再与原色按 blend 混合。
        val b = blend.coerceIn(0f, 1f)
        // blend is clamped to 0..1. At 0 the output keeps the original colors, and at 1 it is
        // fully flat-field corrected.
        val invB = 1f - b
        val targetR = FloatArray(w * h)
        val targetG = FloatArray(w * h)
        val targetB = FloatArray(w * h)
        // The first pixel maps to cell 0 and the last pixel to the last cell, so the cell values
        // act as grid nodes spanning the whole image.
        val fx = (sampleGW - 1).toFloat() / max(1, w - 1)
        val fy = (sampleGH - 1).toFloat() / max(1, h - 1)
        for (y in 0 until h) {
            val gyF = y * fy
            val gy0 = gyF.toInt().coerceIn(0, sampleGH - 1)
            val gy1 = (gy0 + 1).coerceAtMost(sampleGH - 1)
            val wy = gyF - gy0
            val inv_wy = 1f - wy
            val row0 = gy0 * sampleGW
            val row1 = gy1 * sampleGW
            val rowOff = y * w
            for (x in 0 until w) {
                val gxF = x * fx
                val gx0 = gxF.toInt().coerceIn(0, sampleGW - 1)
                val gx1 = (gx0 + 1).coerceAtMost(sampleGW - 1)
                val wx = gxF - gx0
                val inv_wx = 1f - wx

                val w0 = inv_wx * inv_wy
                val w1 = wx * inv_wy
                val w2 = inv_wx * wy
                val w3 = wx * wy

                val s0 = row0 + gx0
                val s1 = row0 + gx1
                val s2 = row1 + gx0
                val s3 = row1 + gx1

                val rr = normR[s0] * w0 + normR[s1] * w1 + normR[s2] * w2 + normR[s3] * w3
                val gg = normG[s0] * w0 + normG[s1] * w1 + normG[s2] * w2 + normG[s3] * w3
                val bb = normB[s0] * w0 + normB[s1] * w1 + normB[s2] * w2 + normB[s3] * w3

                val px = pixels[rowOff + x]
                val ir = (px shr 16) and 0xFF
                val ig = (px shr 8) and 0xFF
                val ib = px and 0xFF

                // Each channel is scaled so the local background reaches its target level and
                // clamped to 0..255. Example: red 180 over an estimated background of 200 becomes
                // 180 * 242 / 200 = 217.8.
                val cr = (ir.toFloat() * (242f / rr)).coerceIn(0f, 255f)
                val cg = (ig.toFloat() * (240f / gg)).coerceIn(0f, 255f)
                val cb = (ib.toFloat() * (236f / bb)).coerceIn(0f, 255f)

                val idx = rowOff + x
                // Mixes the original with the corrected value. Example with blend 0.72: 180 * 0.28
                // + 217.8 * 0.72 is about 207.2.
                targetR[idx] = ir.toFloat() * invB + cr * b
                targetG[idx] = ig.toFloat() * invB + cg * b
                targetB[idx] = ib.toFloat() * invB + cb * b
            }
        }

        val out = IntArray(pixels.size)
        // Sharpening strength is clamped to 0..0.5. Values at or below 0.005 take the plain
        // rounding path.
        val sharpness = unsharpAmount.coerceIn(0f, 0.5f)
        if (sharpness <= 0.005f) {
            for (i in out.indices) {
                val r = targetR[i].roundToInt().coerceIn(0, 255)
                val g = targetG[i].roundToInt().coerceIn(0, 255)
                val bb = targetB[i].roundToInt().coerceIn(0, 255)
                out[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or bb
            }
        } else {
            // Unsharp mask: a 3x3 box blur with clamped borders is subtracted from the center and
            // the difference is added back, scaled. Example: center 200, blur 190 and strength
            // 0.18 give 201.8, rounded to 202. The blur reads only the target arrays, so finished
            // pixels never feed back.
            for (y in 0 until h) {
                val y0 = (y - 1).coerceAtLeast(0) * w
                val y1 = y * w
                val y2 = (y + 1).coerceAtMost(h - 1) * w
                for (x in 0 until w) {
                    val x0 = (x - 1).coerceAtLeast(0)
                    val x1 = x
                    val x2 = (x + 1).coerceAtMost(w - 1)
                    val center = y * w + x

                    val rBlur = (targetR[y0 + x0] + targetR[y0 + x1] + targetR[y0 + x2] +
                        targetR[y1 + x0] + targetR[y1 + x1] + targetR[y1 + x2] +
                        targetR[y2 + x0] + targetR[y2 + x1] + targetR[y2 + x2]) * (1f / 9f)

                    val gBlur = (targetG[y0 + x0] + targetG[y0 + x1] + targetG[y0 + x2] +
                        targetG[y1 + x0] + targetG[y1 + x1] + targetG[y1 + x2] +
                        targetG[y2 + x0] + targetG[y2 + x1] + targetG[y2 + x2]) * (1f / 9f)

                    val bBlur = (targetB[y0 + x0] + targetB[y0 + x1] + targetB[y0 + x2] +
                        targetB[y1 + x0] + targetB[y1 + x1] + targetB[y1 + x2] +
                        targetB[y2 + x0] + targetB[y2 + x1] + targetB[y2 + x2]) * (1f / 9f)

                    val srcR = targetR[center]
                    val srcG = targetG[center]
                    val srcB = targetB[center]

                    val nr = (srcR + (srcR - rBlur) * sharpness).roundToInt().coerceIn(0, 255)
                    val ng = (srcG + (srcG - gBlur) * sharpness).roundToInt().coerceIn(0, 255)
                    val nb = (srcB + (srcB - bBlur) * sharpness).roundToInt().coerceIn(0, 255)
                    out[center] = (0xFF shl 24) or (nr shl 16) or (ng shl 8) or nb
                }
            }
        }

        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            setPixels(out, 0, w, 0, 0, w, h)
        }
    }

    /**
     * Returns the largest mask blob's bounding box as fractions of the source image, grown by
     * marginRatio of the box size on each side. It returns null under the same conditions as
     * extractLargestComponent.
     */
    fun extractStickerBoxFromMask(
        mask: ByteArray,
        maskSize: Int,
        letterbox: LetterboxInfo,
        threshold: Int = 128,
        minAreaRatio: Float = 0.008f,
        maxAreaRatio: Float = 0.99f,
        marginRatio: Float = 0.04f,
    ): NormalizedBox? {
        val component = extractLargestComponent(
            mask = mask,
            maskSize = maskSize,
            letterbox = letterbox,
            threshold = threshold,
            minAreaRatio = minAreaRatio,
            maxAreaRatio = maxAreaRatio,
        ) ?: return null

        val padX = letterbox.padX.coerceIn(0, maskSize - 1)
        val padY = letterbox.padY.coerceIn(0, maskSize - 1)
        val scaledW = letterbox.scaledW.coerceAtLeast(1)
        val scaledH = letterbox.scaledH.coerceAtLeast(1)

        // Mask pixels are converted to source fractions by removing the padding and dividing by
        // the scaled size. Right and bottom use max + 1, so the box covers its last pixel.
        // Example: minX 100, maxX 299, padX 0, scaledW 512 gives 0.195..0.586.
        var left = (component.minX - padX).toFloat() / scaledW.toFloat()
        var top = (component.minY - padY).toFloat() / scaledH.toFloat()
        var right = (component.maxX + 1 - padX).toFloat() / scaledW.toFloat()
        var bottom = (component.maxY + 1 - padY).toFloat() / scaledH.toFloat()

        val boxW = (right - left)
        val boxH = (bottom - top)
        val marginX = boxW * marginRatio
        val marginY = boxH * marginRatio

        // Left and top are kept at or below 0.92, and right and bottom at least 0.08 beyond them,
        // capped at 1. The box therefore never has zero or negative size.
        left = (left - marginX).coerceIn(0f, 0.92f)
        top = (top - marginY).coerceIn(0f, 0.92f)
        right = (right + marginX).coerceIn((left + 0.08f).coerceAtMost(1f), 1f)
        bottom = (bottom + marginY).coerceIn((top + 0.08f).coerceAtMost(1f), 1f)

        return NormalizedBox(left = left, top = top, right = right, bottom = bottom)
    }

    /**
     * Labels 4-connected regions of mask pixels at or above threshold, only inside the letterboxed
     * content rectangle, and keeps the one with the most pixels. It returns null when nothing
     * passes threshold or when the winner's share of that rectangle lies outside
     * minAreaRatio..maxAreaRatio.
     */
    private fun extractLargestComponent(
        mask: ByteArray,
        maskSize: Int,
        letterbox: LetterboxInfo,
        threshold: Int,
        minAreaRatio: Float,
        maxAreaRatio: Float,
    ): ComponentMask? {
        // A mask shorter than maskSize squared or a non-positive size yields null before any
        // indexing.
        if (mask.size < maskSize * maskSize || maskSize <= 0) return null
        val offset = maskSize
        val labels = IntArray(maskSize * maskSize)
        val queue = IntArray(maskSize * maskSize)

        // The region of interest is the letterbox content inside the mask, clamped to at least one
        // pixel each way, so padding pixels never join a component.
        val roiLeft = letterbox.padX.coerceIn(0, maskSize - 1)
        val roiTop = letterbox.padY.coerceIn(0, maskSize - 1)
        val roiRight = (letterbox.padX + letterbox.scaledW).coerceIn(roiLeft + 1, maskSize)
        val roiBottom = (letterbox.padY + letterbox.scaledH).coerceIn(roiTop + 1, maskSize)
        val roiPixels = (roiRight - roiLeft).coerceAtLeast(1) * (roiBottom - roiTop).coerceAtLeast(1)

        var bestCount = 0
        var bestId = 0
        var bestMinX = offset
        var bestMinY = offset
        var bestMaxX = -1
        var bestMaxY = -1

        var compId = 0
        for (y in roiTop until roiBottom) {
            val row = y * offset
            for (x in roiLeft until roiRight) {
                val idx = row + x
                // A label doubles as the visited flag, so each pixel is enqueued at most once
                // across all components. The queue can therefore hold every pixel and is reused
                // from index 0 for each seed.
                if (labels[idx] != 0) continue
                if ((mask[idx].toInt() and 0xFF) < threshold) continue

                compId += 1
                labels[idx] = compId
                var head = 0
                var tail = 0
                queue[tail++] = idx

                var count = 0
                var minX = x
                var minY = y
                var maxX = x
                var maxY = y

                // 在 letterbox 有效区域内做 4 邻域广度优先填充。
                while (head < tail) {
                    val cur = queue[head++]
                    val cy = cur / offset
                    val cx = cur - cy * offset
                    count += 1
                    if (cx < minX) minX = cx
                    if (cx > maxX) maxX = cx
                    if (cy < minY) minY = cy
                    if (cy > maxY) maxY = cy

                    // Neighbor tests use the region-of-interest bounds rather than the array
                    // bounds, so the flood fill cannot leak into the padding or wrap to the next
                    // row.
                    if (cx > roiLeft && labels[cur - 1] == 0 && (mask[cur - 1].toInt() and 0xFF) >= threshold) {
                        labels[cur - 1] = compId
                        queue[tail++] = cur - 1
                    }
                    if (cx + 1 < roiRight && labels[cur + 1] == 0 && (mask[cur + 1].toInt() and 0xFF) >= threshold) {
                        labels[cur + 1] = compId
                        queue[tail++] = cur + 1
                    }
                    if (cy > roiTop && labels[cur - offset] == 0 && (mask[cur - offset].toInt() and 0xFF) >= threshold) {
                        labels[cur - offset] = compId
                        queue[tail++] = cur - offset
                    }
                    if (cy + 1 < roiBottom && labels[cur + offset] == 0 && (mask[cur + offset].toInt() and 0xFF) >= threshold) {
                        labels[cur + offset] = compId
                        queue[tail++] = cur + offset
                    }
                }

                // A strictly larger count is required, so on a tie the component found first in
                // row-major order wins.
                if (count > bestCount) {
                    bestCount = count
                    bestId = compId
                    bestMinX = minX
                    bestMinY = minY
                    bestMaxX = maxX
                    bestMaxY = maxY
                }
            }
        }

        if (bestCount <= 0) return null
        // The area ratio is relative to the content rectangle, not the whole mask. Example: a 512
        // x 256 rectangle has 131072 pixels, so a 1000-pixel blob gives 0.0076 and falls below the
        // default 0.008.
        val ratio = bestCount.toFloat() / roiPixels.toFloat()
        if (ratio < minAreaRatio || ratio > maxAreaRatio) return null

        // Only pixels carrying the winning label inside its bounding box are copied, so other
        // blobs are dropped from the binary mask.
        val binary = ByteArray(maskSize * maskSize)
        for (y in bestMinY..bestMaxY) {
            val row = y * offset
            for (x in bestMinX..bestMaxX) {
                val idx = row + x
                if (labels[idx] == bestId) binary[idx] = 1
            }
        }

        return ComponentMask(
            binary = binary,
            count = bestCount,
            minX = bestMinX,
            minY = bestMinY,
            maxX = bestMaxX,
            maxY = bestMaxY,
        )
    }

    /**
     * Fits value = c0 + c1 t + c2 t^2 with the robust solver after dividing t by scale, so c2 is
     * the curve's deviation at plus or minus scale from t = 0 in value units. That normalized c2
     * is clamped to plus or minus maxSag before the coefficients are converted back to raw t. It
     * returns null when the solve fails.
     */
    private fun fitRobustParabola(
        samples: List<Pair<Double, Double>>,
        scale: Double,
        maxSag: Double,
        fallbackLinearLimit: Double? = null,
    ): Parabola1D? {
        // scale is floored at 1 so the division and the later 1 / s^2 stay finite.
        val s = max(1.0, scale)
        val design = ArrayList<Pair<DoubleArray, Double>>(samples.size)
        for ((t, value) in samples) {
            val tn = t / s
            design.add(doubleArrayOf(1.0, tn, tn * tn) to value)
        }
        val coef = solveIrls(design, dim = 3) ?: return null
        // When a limit is given and the bend exceeds it, a straight line is fitted instead. If
        // that linear solve fails, the code falls through to the clamped parabola.
        if (fallbackLinearLimit != null && coef[2].absoluteValue > fallbackLinearLimit) {
            val linearDesign = ArrayList<Pair<DoubleArray, Double>>(samples.size)
            for ((t, value) in samples) {
                val tn = t / s
                linearDesign.add(doubleArrayOf(1.0, tn) to value)
            }
            val linearCoef = solveIrls(linearDesign, dim = 2)
            if (linearCoef != null) {
                return Parabola1D(c0 = linearCoef[0], c1 = linearCoef[1] / s, c2 = 0.0)
            }
        }
        // Converts back to raw t: dividing c1 by s and c2 by s squared keeps eval(t) equal to the
        // normalized fit.
        val sag = coef[2].coerceIn(-maxSag, maxSag)
        return Parabola1D(
            c0 = coef[0],
            c1 = coef[1] / s,
            c2 = sag / (s * s),
        )
    }

    /**
     * Iteratively reweighted least squares with Huber weights. Each round solves ridge-regularized
     * normal equations and then recomputes weights from the residuals. It returns null with fewer
     * samples than unknowns or when a system is singular.
     */
    private fun solveIrls(
        samples: List<Pair<DoubleArray, Double>>,
        dim: Int,
        fixedDelta: Double = 2.0,
        regularization: Double = 1e-6,
        iterations: Int = 6,
    ): DoubleArray? {
        if (samples.size < dim) return null
        val weights = DoubleArray(samples.size) { 1.0 }
        var coeffs = DoubleArray(dim)

        repeat(iterations) { iter ->
            val ata = Array(dim) { DoubleArray(dim) }
            val atb = DoubleArray(dim)
            for (k in samples.indices) {
                val (x, y) = samples[k]
                val w = weights[k]
                for (i in 0 until dim) {
                    // Only the upper triangle of A^T W A is accumulated, and the lower half is
                    // mirrored below, because the matrix is symmetric.
                    atb[i] += x[i] * w * y
                    for (j in i until dim) {
                        ata[i][j] += x[i] * w * x[j]
                    }
                }
            }
            for (i in 0 until dim) {
                // The tiny diagonal ridge keeps nearly collinear samples from making the system
                // singular without shifting well-posed fits noticeably.
                ata[i][i] += regularization
                for (j in 0 until i) ata[i][j] = ata[j][i]
            }

            coeffs = solveLinearSystem(ata, atb) ?: return null
            // The last round returns the solved coefficients without updating weights that would
            // never be used.
            if (iter >= iterations - 1) return@repeat

            // Huber 权重：残差超过 fixedDelta 的样本按比例降权。
            for (i in samples.indices) {
                val (x, y) = samples[i]
                var pred = 0.0
                for (k in 0 until dim) pred += x[k] * coeffs[k]
                val residual = (y - pred).absoluteValue
                // Residuals are in the units of the sample values (mask pixels for edge fits).
                // Example: a residual of 5 against delta 2 gets weight 0.4.
                weights[i] = if (residual <= fixedDelta) 1.0 else fixedDelta / residual
            }
        }
        return coeffs
    }

    /**
     * Solves a x = b by Gauss-Jordan elimination with partial pivoting on a copied augmented
     * matrix, so a and b are left unchanged. It returns null when the largest available pivot is
     * below 1e-12.
     */
    private fun solveLinearSystem(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = b.size
        val mat = Array(n) { i -> DoubleArray(n + 1) { j -> if (j < n) a[i][j] else b[i] } }

        for (col in 0 until n) {
            var pivot = col
            var maxAbs = mat[col][col].absoluteValue
            for (row in col + 1 until n) {
                val v = mat[row][col].absoluteValue
                if (v > maxAbs) {
                    maxAbs = v
                    pivot = row
                }
            }
            if (maxAbs < 1e-12) return null
            // Swaps whole row arrays, which is cheaper than copying values.
            if (pivot != col) mat[pivot] = mat[col].also { mat[col] = mat[pivot] }

            val pivotVal = mat[col][col]
            // The pivot row is normalized first, so each elimination factor is the row's entry in
            // this column. After every column the last column holds the solution.
            for (j in col..n) mat[col][j] /= pivotVal
            for (row in 0 until n) {
                if (row == col) continue
                val factor = mat[row][col]
                if (factor == 0.0) continue
                for (j in col..n) {
                    mat[row][j] -= factor * mat[col][j]
                }
            }
        }
        return DoubleArray(n) { mat[it][n] }
    }

    /**
     * Quadratic in one variable evaluated at t. The edge fits use it both as u(v) and as v(u).
     */
    private data class Parabola1D(val c0: Double, val c1: Double, val c2: Double) {
        fun eval(t: Double): Double = c0 + c1 * t + c2 * t * t
    }

    /**
     * Maps an output position u in -1..1 to a source fraction in 0..1 by projecting a cylinder.
     * curvature 0..1 sets the bend angle, and at or below 0.02 the map is linear. Both ends always
     * map to 0 and 1.
     */
    fun cylindricalSourceX(u: Float, curvature: Float): Float {
        val k = curvature.coerceIn(0f, 1f)
        val nx = u.coerceIn(-1f, 1f)
        if (k <= 0.02f) return nx * 0.5f + 0.5f
        val bend = (k * 1.05).coerceIn(0.05, 1.25)
        val sinB = sin(bend)
        // sin(u * bend) / sin(bend) pushes inner positions outward. Example: curvature 0.5 gives
        // bend 0.525, and u = 0.5 maps to 0.2595 / 0.5012 * 0.5 + 0.5, about 0.759 instead of
        // 0.75.
        return (sin(nx * bend) / sinB * 0.5 + 0.5).toFloat().coerceIn(0f, 1f)
    }

    /**
     * 按圆柱曲率横向展开裁剪区域，纵向做轻微弧形补偿。
     */
    fun unwarpCylindricalCrop(
        source: Bitmap,
        box: NormalizedBox,
        curvature: Float,
        maxOutputEdge: Int = 1400,
    ): Bitmap {
        // Unwarps the box region of source by the cylinder model. It widens the crop by the
        // arc-to-chord ratio and applies a small vertical correction that grows toward the left
        // and right edges.
        val srcW = source.width
        val srcH = source.height
        // The box becomes a pixel rectangle that is at least one pixel wide and high and lies
        // inside the source.
        val left = (box.left * srcW).roundToInt().coerceIn(0, srcW - 1)
        val top = (box.top * srcH).roundToInt().coerceIn(0, srcH - 1)
        val right = (box.right * srcW).roundToInt().coerceIn(left + 1, srcW)
        val bottom = (box.bottom * srcH).roundToInt().coerceIn(top + 1, srcH)
        val cropW = (right - left).coerceAtLeast(1)
        val cropH = (bottom - top).coerceAtLeast(1)

        val k = curvature.coerceIn(0f, 1f)
        // crop is recycled after its pixels are read or after a scaled copy is made, unless it is
        // the source itself. Only the flat, unscaled path returns crop itself.
        val crop = Bitmap.createBitmap(source, left, top, cropW, cropH)
        // The width grows by bend / sin(bend), clamped to 1..1.38. Example: curvature 1 gives bend
        // 1.05 and a ratio of about 1.21, so a 500 px crop becomes 605 px wide.
        val bend = if (k > 0.02f) (k * 1.05).coerceIn(0.05, 1.25) else 0.0
        val outW = (cropW * if (k > 0.02f) {
            (bend / sin(bend)).toFloat().coerceIn(1f, 1.38f)
        } else {
            1f
        }).roundToInt().coerceAtLeast(1)
        // When the longer side exceeds maxOutputEdge, both sides are scaled down by the same
        // factor.
        val edge = maxOf(outW, cropH)
        val scale = if (edge > maxOutputEdge) maxOutputEdge.toFloat() / edge.toFloat() else 1f
        val finalW = (outW * scale).roundToInt().coerceAtLeast(1)
        val finalH = (cropH * scale).roundToInt().coerceAtLeast(1)
        // Flat curvature skips resampling: it returns the crop as-is when no scaling is needed,
        // and otherwise a filtered scaled copy.
        if (k <= 0.02f) {
            if (finalW == cropW && finalH == cropH) return crop
            return Bitmap.createScaledBitmap(crop, finalW, finalH, true).also {
                if (it != crop && crop !== source && !crop.isRecycled) crop.recycle()
            }
        }

        // Pixels are read before the crop is released, so later sampling works only on the array.
        val srcPixels = IntArray(cropW * cropH)
        crop.getPixels(srcPixels, 0, cropW, 0, 0, cropW, cropH)
        if (crop !== source && !crop.isRecycled) crop.recycle()
        val unwarpedPixels = IntArray(finalW * finalH)

        // 1 - cos(bend) normalizes the vertical profile so it reaches 1 at the side edges. It is
        // floored at 1e-5 so a small bend cannot divide by zero.
        val uHalf = (1.0 - cos(bend)).coerceAtLeast(1e-5)
        val vDamp = k * 0.045f

        val sampleXCache = FloatArray(finalW)
        val verticalBase = FloatArray(finalW)
        for (x in 0 until finalW) {
            // Output columns map to -1..1, with a single-column output sitting at 0.
            val nx = if (finalW > 1) x.toFloat() / (finalW - 1).toFloat() * 2f - 1f else 0f
            val u = cylindricalSourceX(nx, k)
            sampleXCache[x] = u * (cropW - 1)
            // The vertical shift is 0 at the center column and k * 0.045 of the crop height at the
            // side columns. Example: curvature 1 and a height of 1001 give 45 px.
            verticalBase[x] = ((1.0 - cos(nx * bend)) / uHalf).toFloat() * vDamp * (cropH - 1)
        }

        for (y in 0 until finalH) {
            val ny = if (finalH > 1) y.toFloat() / (finalH - 1).toFloat() else 0f
            val baseY = ny * (cropH - 1).toFloat()
            val rowOffset = y * finalW
            for (x in 0 until finalW) {
                // The shift is scaled by 1 - 2ny. Near the sides, top rows sample lower and bottom
                // rows sample higher, while the middle row is unchanged, and the result is clamped
                // to the crop.
                unwarpedPixels[rowOffset + x] = sampleBilinear(
                    pixels = srcPixels,
                    w = cropW,
                    h = cropH,
                    x = sampleXCache[x],
                    y = (baseY + verticalBase[x] * (1f - ny * 2f)).coerceIn(0f, (cropH - 1).toFloat()),
                )
            }
        }

        return Bitmap.createBitmap(finalW, finalH, Bitmap.Config.ARGB_8888).apply {
            setPixels(unwarpedPixels, 0, finalW, 0, 0, finalW, finalH)
        }
    }

    /**
     * Bilinear sample at pixel-index coordinates, where integer x is a pixel's center. The indices
     * are clamped, so positions past the last pixel repeat it. Alpha is replaced with 0xFF.
     */
    private fun sampleBilinear(pixels: IntArray, w: Int, h: Int, x: Float, y: Float): Int {
        val x0 = floor(x).toInt().coerceIn(0, w - 1)
        val y0 = floor(y).toInt().coerceIn(0, h - 1)
        val x1 = (x0 + 1).coerceAtMost(w - 1)
        val y1 = (y0 + 1).coerceAtMost(h - 1)
        val wx = (x - x0).coerceIn(0f, 1f)
        val wy = (y - y0).coerceIn(0f, 1f)

        val p00 = pixels[y0 * w + x0]
        val p10 = pixels[y0 * w + x1]
        val p01 = pixels[y1 * w + x0]
        val p11 = pixels[y1 * w + x1]

        val inv_wx = 1f - wx
        val inv_wy = 1f - wy
        val w00 = inv_wx * inv_wy
        val w10 = inv_wy * wx
        val w01 = inv_wx * wy
        val w11 = wx * wy

        val rr = (((p00 shr 16) and 0xFF) * w00 + ((p10 shr 16) and 0xFF) * w10 +
            ((p01 shr 16) and 0xFF) * w01 + ((p11 shr 16) and 0xFF) * w11).roundToInt().coerceIn(0, 255)
        val gg = (((p00 shr 8) and 0xFF) * w00 + ((p10 shr 8) and 0xFF) * w10 +
            ((p01 shr 8) and 0xFF) * w01 + ((p11 shr 8) and 0xFF) * w11).roundToInt().coerceIn(0, 255)
        val bb = ((p00 and 0xFF) * w00 + (p10 and 0xFF) * w10 +
            (p01 and 0xFF) * w01 + (p11 and 0xFF) * w11).roundToInt().coerceIn(0, 255)
        return (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
    }

    /**
     * Bilinear mask probability in 0..1 at coordinates in pixel-edge convention: 0.5 is subtracted
     * before interpolation, so x = 0.5 reads exactly pixel 0. Positions outside the mask repeat
     * the border values.
     */
    private fun sampleMaskProbBilinear(mask: ByteArray, size: Int, x: Float, y: Float): Float {
        val lastIdx = size - 1
        val fx = (x - 0.5f).coerceIn(0f, lastIdx.toFloat())
        val fy = (y - 0.5f).coerceIn(0f, lastIdx.toFloat())
        val x0 = fx.toInt()
        val y0 = fy.toInt()
        val x1 = (x0 + 1).coerceAtMost(lastIdx)
        val y1 = (y0 + 1).coerceAtMost(lastIdx)
        val wx = fx - x0
        val wy = fy - y0

        val row0 = y0 * size
        val row1 = y1 * size

        val m00 = (mask[row0 + x0].toInt() and 0xFF) / 255f
        val m10 = (mask[row0 + x1].toInt() and 0xFF) / 255f
        val m01 = (mask[row1 + x0].toInt() and 0xFF) / 255f
        val m11 = (mask[row1 + x1].toInt() and 0xFF) / 255f

        val inv_wx = 1f - wx
        val inv_wy = 1f - wy
        return (inv_wx * inv_wy) * m00 + (wx * inv_wy) * m10 +
            (inv_wx * wy) * m01 + (wx * wy) * m11
    }

    /**
     * Builds a rotated crop context from the largest mask blob, in source pixel coordinates. It
     * takes the minimum-area rectangle of the blob's boundary, its center and spans, pads the
     * spans by padFrac, and adds a sampler that reads mask probability at any source point. It
     * returns null for sources with a side of one pixel or less, no valid blob, or fewer than 16
     * boundary points.
     */
    fun buildMaskUVDocContext(
        mask: ByteArray,
        maskSize: Int,
        letterbox: LetterboxInfo,
        srcW: Int,
        srcH: Int,
        threshold: Int = 128,
        minAreaRatio: Float = 0.008f,
        maxAreaRatio: Float = 0.99f,
        padFrac: Double = UVDOC_PAD_FRAC,
    ): UVDocCropContext? {
        if (srcW <= 1 || srcH <= 1) return null
        val component = extractLargestComponent(
            mask = mask,
            maskSize = maskSize,
            letterbox = letterbox,
            threshold = threshold,
            minAreaRatio = minAreaRatio,
            maxAreaRatio = maxAreaRatio,
        ) ?: return null
        val componentMask = component.binary

        // Ratio of source pixels to letterboxed mask pixels on each axis. Boundary points are
        // converted with it, so all geometry below is in source pixels.
        val scaleW = srcW.toDouble() / letterbox.scaledW.coerceAtLeast(1).toDouble()
        val scaleH = srcH.toDouble() / letterbox.scaledH.coerceAtLeast(1).toDouble()

        val boundaryXs = ArrayList<Double>(maskSize * 2)
        val boundaryYs = ArrayList<Double>(maskSize * 2)
        for (y in component.minY..component.maxY) {
            val rowOffset = y * maskSize
            for (x in component.minX..component.maxX) {
                val index = rowOffset + x
                if (componentMask[index] == 0.toByte()) continue
                val isBoundary = x == 0 || x == maskSize - 1 || y == 0 || y == maskSize - 1 ||
                    componentMask[index - 1] == 0.toByte() ||
                    componentMask[index + 1] == 0.toByte() ||
                    componentMask[index - maskSize] == 0.toByte() ||
                    componentMask[index + maskSize] == 0.toByte()
                if (isBoundary) {
                    // Boundary points are taken at mask pixel centers, shifted out of the padding
                    // and scaled to source pixels.
                    boundaryXs.add(((x + 0.5) - letterbox.padX.toDouble()) * scaleW)
                    boundaryYs.add(((y + 0.5) - letterbox.padY.toDouble()) * scaleH)
                }
            }
        }
        if (boundaryXs.size < 16) return null

        var cx = 0.0
        var cy = 0.0
        boundaryXs.indices.forEach {
            cx += boundaryXs[it]
            cy += boundaryYs[it]
        }
        cx /= boundaryXs.size
        cy /= boundaryYs.size
        val centeredX = DoubleArray(boundaryXs.size) { boundaryXs[it] - cx }
        val centeredY = DoubleArray(boundaryXs.size) { boundaryYs[it] - cy }

        fun rectArea(angleDeg: Double): Double {
            val theta = Math.toRadians(angleDeg)
            val cosT = cos(theta)
            val sinT = sin(theta)
            var minU = Double.POSITIVE_INFINITY
            var minV = Double.POSITIVE_INFINITY
            var maxU = Double.NEGATIVE_INFINITY
            var maxV = Double.NEGATIVE_INFINITY
            for (i in centeredX.indices) {
                val px = centeredX[i]
                val py = centeredY[i]
                val u = px * cosT + py * sinT
                val v = -px * sinT + py * cosT
                if (u < minU) minU = u
                if (u > maxU) maxU = u
                if (v < minV) minV = v
                if (v > maxV) maxV = v
            }
            return (maxU - minU) * (maxV - minV)
        }

        var bestAngle = 0.0
        var bestArea = Double.POSITIVE_INFINITY
        // The orientation search reaches plus or minus 42 degrees (43 coarse angles, then the same
        // 0.25 degree refinement), wider than the plus or minus 28 used for fitting the curved
        // alignment.
        var angle = -42.0
        while (angle <= 42.000001) {
            val area = rectArea(angle)
            if (area < bestArea) {
                bestArea = area
                bestAngle = angle
            }
            angle += 2.0
        }
        angle = max(-42.0, bestAngle - 2.5)
        val fineEnd = min(42.0, bestAngle + 2.5)
        while (angle <= fineEnd + 1e-6) {
            val area = rectArea(angle)
            if (area < bestArea) {
                bestArea = area
                bestAngle = angle
            }
            angle += 0.25
        }

        val theta = Math.toRadians(bestAngle)
        val cosT = cos(theta)
        val sinT = sin(theta)
        var minU = Double.POSITIVE_INFINITY
        var minV = Double.POSITIVE_INFINITY
        var maxU = Double.NEGATIVE_INFINITY
        var maxV = Double.NEGATIVE_INFINITY
        for (i in centeredX.indices) {
            val px = centeredX[i]
            val py = centeredY[i]
            val u = px * cosT + py * sinT
            val v = -px * sinT + py * cosT
            if (u < minU) minU = u
            if (u > maxU) maxU = u
            if (v < minV) minV = v
            if (v > maxV) maxV = v
        }
        val spanU = max(8.0, maxU - minU)
        val spanV = max(8.0, maxV - minV)
        // The middle of the rotated extents is rotated back and added to the centroid. This gives
        // the rectangle's true center, which need not equal the centroid of the boundary points.
        val occCenterAu = (minU + maxU) * 0.5
        val occCenterAv = (minV + maxV) * 0.5
        val boxCx = cx + occCenterAu * cosT - occCenterAv * sinT
        val boxCy = cy + occCenterAu * sinT + occCenterAv * cosT
        // The crop sizes are the tight spans times this factor. prepareUVDocInputPixels spans
        // exactly these sizes, so the blob keeps a margin of padFrac per side.
        val outerFactor = 1.0 + 2.0 * padFrac

        // 源图坐标映射回 letterbox 遮罩坐标。
        val maskScaleX = (letterbox.scaledW.coerceAtLeast(1).toDouble() / srcW.toDouble()).toFloat()
        val maskScaleY = (letterbox.scaledH.coerceAtLeast(1).toDouble() / srcH.toDouble()).toFloat()
        val maskPadX = letterbox.padX.toFloat()
        val maskPadY = letterbox.padY.toFloat()
        // The sampler maps source coordinates back through scale and padding into mask space. It
        // keeps a reference to mask, so that array must stay unchanged while the context is used.
        val sampler = UVDocMaskSampler { srcX, srcY ->
            sampleMaskProbBilinear(mask, maskSize, srcX * maskScaleX + maskPadX, srcY * maskScaleY + maskPadY)
        }

        // The arguments in order are angle in degrees, center x and y, the tight spans, the padded
        // crop width and height, and the mask sampler.
        return UVDocCropContext(
            bestAngle,
            boxCx,
            boxCy,
            spanU,
            spanV,
            spanU * outerFactor,
            spanV * outerFactor,
            sampler,
        )
    }

    /**
     * Builds a crop context from a hand-placed alignment instead of a mask. It traces a 48-point
     * outline along the alignment's edges in source pixels, orients the box by the quad's mean
     * horizontal axis and uses a hard inside-or-outside test of that outline as the mask.
     */
    fun buildManualUVDocContext(
        srcW: Int,
        srcH: Int,
        alignment: StickerAlignment,
        padFrac: Double = UVDOC_PAD_FRAC,
    ): UVDocCropContext? {
        // Sources with a side of one pixel or less, and alignments failing isValidConvexQuad,
        // yield null.
        if (srcW <= 1 || srcH <= 1 || !alignment.isValidConvexQuad()) return null
        // t runs 0, 1/12, ..., 11/12 on each edge, so each corner is sampled once, as the start of
        // the edge it begins.
        val sampleCount = 12
        val outlineXs = DoubleArray(sampleCount * 4)
        val outlineYs = DoubleArray(sampleCount * 4)
        var index = 0
        // 沿四条边顺时针采样轮廓多边形。
        for (i in 0 until sampleCount) {
            val t = i.toDouble() / sampleCount
            val p = alignment.pointAt(t, 0.0)
            outlineXs[index] = p.x * srcW
            outlineYs[index] = p.y * srcH
            index += 1
        }
        for (i in 0 until sampleCount) {
            val t = i.toDouble() / sampleCount
            val p = alignment.pointAt(1.0, t)
            outlineXs[index] = p.x * srcW
            outlineYs[index] = p.y * srcH
            index += 1
        }
        for (i in 0 until sampleCount) {
            val t = 1.0 - i.toDouble() / sampleCount
            val p = alignment.pointAt(t, 1.0)
            outlineXs[index] = p.x * srcW
            outlineYs[index] = p.y * srcH
            index += 1
        }
        for (i in 0 until sampleCount) {
            val t = 1.0 - i.toDouble() / sampleCount
            val p = alignment.pointAt(0.0, t)
            outlineXs[index] = p.x * srcW
            outlineYs[index] = p.y * srcH
            index += 1
        }

        // The mean of the top and bottom edge vectors in source pixels gives the angle. atan2
        // makes a left-to-right quad near 0 degrees, and the result is clamped to plus or minus
        // 45.
        val xAxisX = ((alignment.topRight.x - alignment.topLeft.x) + (alignment.bottomRight.x - alignment.bottomLeft.x)) * 0.5 * srcW
        val xAxisY = ((alignment.topRight.y - alignment.topLeft.y) + (alignment.bottomRight.y - alignment.bottomLeft.y)) * 0.5 * srcH
        val thetaDeg = Math.toDegrees(
            atan2(xAxisY, xAxisX),
        ).coerceIn(-45.0, 45.0)
        val theta = Math.toRadians(thetaDeg)
        val cosT = cos(theta)
        val sinT = sin(theta)
        // The center is the mean of the outline samples. Only the rotated extents around it decide
        // the box center computed below.
        var cx = 0.0
        var cy = 0.0
        for (i in outlineXs.indices) {
            cx += outlineXs[i]
            cy += outlineYs[i]
        }
        cx /= outlineXs.size
        cy /= outlineXs.size
        var minU = Double.POSITIVE_INFINITY
        var minV = Double.POSITIVE_INFINITY
        var maxU = Double.NEGATIVE_INFINITY
        var maxV = Double.NEGATIVE_INFINITY
        for (i in outlineXs.indices) {
            val px = outlineXs[i] - cx
            val py = outlineYs[i] - cy
            val u = px * cosT + py * sinT
            val v = -px * sinT + py * cosT
            if (u < minU) minU = u
            if (u > maxU) maxU = u
            if (v < minV) minV = v
            if (v > maxV) maxV = v
        }
        val spanU = max(8.0, maxU - minU)
        val spanV = max(8.0, maxV - minV)
        val centerAu = (minU + maxU) * 0.5
        val centerAv = (minV + maxV) * 0.5
        val occCenterX = cx + centerAu * cosT - centerAv * sinT
        val occCenterY = cy + centerAu * sinT + centerAv * cosT
        val outerFactor = 1.0 + 2.0 * padFrac
        // Unlike the mask context, the sampler here returns exactly 0 or 1, so the later 0.35 and
        // 0.70 thresholds reduce to plain inside tests.
        return UVDocCropContext(
            thetaDeg,
            occCenterX,
            occCenterY,
            spanU,
            spanV,
            spanU * outerFactor,
            spanV * outerFactor,
            UVDocMaskSampler { srcX, srcY ->
                if (isPointInPolygon(srcX.toDouble(), srcY.toDouble(), outlineXs, outlineYs)) 1f else 0f
            },
        )
    }

    /**
     * Even-odd ray casting: counts the polygon edges crossing a rightward ray from the point. j
     * starts at the last vertex, so the closing edge is included. Strict comparisons on y skip
     * horizontal edges and avoid a zero denominator.
     */
    private fun isPointInPolygon(px: Double, py: Double, xs: DoubleArray, ys: DoubleArray): Boolean {
        var inside = false
        var j = xs.size - 1
        for (i in xs.indices) {
            val yi = ys[i]
            val yj = ys[j]
            val intersects = (yi > py) != (yj > py) &&
                px < (xs[j] - xs[i]) * (py - yi) / (yj - yi) + xs[i]
            if (intersects) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Labels 8-connected foreground regions and returns a mask of the one with the best score,
     * size times (1 - 0.35 times the distance of its mean from the image center). Regions under 30
     * pixels are not scored. The largest region is used when none is scored, and null is returned
     * when there is no foreground.
     */
    private fun keepBestCenteredComponent(
        fgBin: ByteArray,
        width: Int,
        height: Int,
    ): ByteArray? {
        val total = width * height
        // visited stores each pixel's region id. stack is drained from the front, so the fill is
        // breadth-first, and each pixel is enqueued only once.
        val visited = IntArray(total)
        val stack = IntArray(total)

        var bestId = 0
        var bestScore = Double.NEGATIVE_INFINITY
        var largestId = 0
        var largestSize = 0
        var nextId = 0

        for (seed in 0 until total) {
            if (fgBin[seed] == 0.toByte() || visited[seed] != 0) continue

            nextId += 1
            var head = 0
            var tail = 0
            stack[tail++] = seed
            visited[seed] = nextId

            var size = 0
            var sumX = 0.0
            var sumY = 0.0
            while (head < tail) {
                val idx = stack[head++]
                val y = idx / width
                val x = idx - y * width
                size += 1
                sumX += x.toDouble() + 0.5
                sumY += y.toDouble() + 0.5

                var ny = y - 1
                while (ny <= y + 1) {
                    if (ny in 0 until height) {
                        val rowOffset = ny * width
                        var nx = x - 1
                        while (nx <= x + 1) {
                            if (nx in 0 until width) {
                                if (nx != x || ny != y) {
                                    val n = rowOffset + nx
                                    if (visited[n] == 0 && fgBin[n] != 0.toByte()) {
                                        visited[n] = nextId
                                        stack[tail++] = n
                                    }
                                }
                            }
                            nx += 1
                        }
                    }
                    ny += 1
                }
            }

            // The largest region is tracked before the size filter, so even a mask with only small
            // regions returns something.
            if (size > largestSize) {
                largestSize = size
                largestId = nextId
            }
            if (size < 30) continue

            // 面积越大、越靠近画面中心，得分越高。
            val meanX = sumX / size.toDouble() / width.toDouble()
            val meanY = sumY / size.toDouble() / height.toDouble()
            val centerDist = hypot(meanX - 0.5, meanY - 0.5)
            // Example: a 1000-pixel region centered in the image scores 1000. A 1200-pixel region
            // with its mean at (0.1, 0.1) is 0.566 from center and scores about 962, so the
            // centered one wins.
            val score = size.toDouble() * (1.0 - centerDist * 0.35)
            if (score > bestScore) {
                bestScore = score
                bestId = nextId
            }
        }

        val selectedId = if (bestId != 0) bestId else largestId
        if (selectedId == 0) return null

        val out = ByteArray(total)
        for (i in 0 until total) {
            if (visited[i] == selectedId) out[i] = 1
        }
        return out
    }

    /**
     * Dilates with a disc of the given radius: every set pixel sets all pixels within radius of
     * it, clipped to the image. Cost grows with the square of the radius per set pixel.
     */
    private fun dilateBinaryEllipse(
        mask: ByteArray,
        width: Int,
        height: Int,
        radius: Int,
    ): ByteArray {
        val out = ByteArray(width * height)
        val maxDist2 = radius * radius
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                if (mask[row + x] == 0.toByte()) continue
                val yMin = max(0, y - radius)
                val yMax = min(height - 1, y + radius)
                val xMin = max(0, x - radius)
                val xMax = min(width - 1, x + radius)
                for (ny in yMin..yMax) {
                    val dy = ny - y
                    val dy2 = dy * dy
                    val outRow = ny * width
                    for (nx in xMin..xMax) {
                        val dx = nx - x
                        if (dx * dx + dy2 <= maxDist2) {
                            out[outRow + nx] = 1
                        }
                    }
                }
            }
        }
        return out
    }

    /**
     * Separable box blur of a 0/1 mask into 0..1 floats. A horizontal sliding sum is followed by a
     * vertical one, each over 2 * radius + 1 taps with edge pixels repeated, so each pass costs
     * the same at any radius.
     */
    private fun boxBlurBinaryToFloat(
        mask: ByteArray,
        width: Int,
        height: Int,
        radius: Int,
    ): FloatArray {
        val total = width * height
        val temp = FloatArray(total)
        val norm = 1f / (radius * 2 + 1)

        for (y in 0 until height) {
            var acc = 0f
            val row = y * width
            // The first window of each row is summed directly, with out-of-range taps clamped to
            // the edge pixel.
            for (x in -radius..radius) {
                val xi = x.coerceIn(0, width - 1)
                if (mask[row + xi] != 0.toByte()) acc += 1f
            }
            temp[row] = acc * norm
            for (x in 1 until width) {
                // Each step removes the tap leaving the window and adds the one entering it.
                // Clamped indices repeat the edge pixel, matching the first window.
                val outIdx = (x - radius - 1).coerceIn(0, width - 1)
                val inIdx = (x + radius).coerceIn(0, width - 1)
                if (mask[row + outIdx] != 0.toByte()) acc -= 1f
                if (mask[row + inIdx] != 0.toByte()) acc += 1f
                temp[row + x] = acc * norm
            }
        }

        val out = FloatArray(total)
        // The vertical pass slides over the horizontal results in the same way, producing the 2D
        // box average.
        for (x in 0 until width) {
            var acc = 0f
            for (y in -radius..radius) {
                val yi = y.coerceIn(0, height - 1)
                acc += temp[yi * width + x]
            }
            out[x] = acc * norm
            for (y in 1 until height) {
                val outIdx = (y - radius - 1).coerceIn(0, height - 1)
                val inIdx = (y + radius).coerceIn(0, height - 1)
                acc -= temp[outIdx * width + x]
                acc += temp[inIdx * width + x]
                out[y * width + x] = (acc * norm).coerceIn(0f, 1f)
            }
        }
        return out
    }

    /**
     * Replaces pixels marked in outsideMask, grown by 2 px, with colors spread in from surrounding
     * known pixels, then smooths the replaced area. It returns untouched when nothing or
     * everything is marked. Only marked pixels are written back.
     */
    private fun inpaintCornerArtifacts(
        outPixels: IntArray,
        outsideMask: ByteArray,
        width: Int,
        height: Int,
    ) {
        val total = width * height
        // Growing the marked area by 2 px also replaces the thin fringe along its border, which
        // would otherwise stay as a seam.
        val inpaintMask = dilateBinaryEllipse(outsideMask, width, height, radius = 2)
        val known = BooleanArray(total) { idx -> inpaintMask[idx] == 0.toByte() }
        val knownCount = known.count { it }
        if (knownCount == 0 || knownCount == total) return

        val r = FloatArray(total) { idx -> ((outPixels[idx] shr 16) and 0xFF).toFloat() }
        val g = FloatArray(total) { idx -> ((outPixels[idx] shr 8) and 0xFF).toFloat() }
        val b = FloatArray(total) { idx -> (outPixels[idx] and 0xFF).toFloat() }
        // queued marks pixels that are already known or already waiting in a frontier, so no pixel
        // enters a frontier twice.
        val queued = known.copyOf()
        val neighborDx = intArrayOf(-1, 0, 1, -1, 1, -1, 0, 1)
        val neighborDy = intArrayOf(-1, -1, -1, 0, 0, 1, 1, 1)

        // 初始前沿：与已知像素相邻的未知像素。
        var frontier = IntArray(total)
        var frontierSize = 0
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                val idx = row + x
                if (known[idx]) continue
                for (k in 0 until 8) {
                    val nx = x + neighborDx[k]
                    val ny = y + neighborDy[k]
                    if (nx in 0 until width && ny in 0 until height && known[ny * width + nx]) {
                        queued[idx] = true
                        // A pixel joins the first layer as soon as one of its 8 neighbors is
                        // known.
                        frontier[frontierSize++] = idx
                        break
                    }
                }
            }
        }

        // The two frontier arrays are swapped after each layer, and the filled-value buffers hold
        // results until the layer is done.
        var nextFrontier = IntArray(total)
        val filledIdx = IntArray(total)
        val filledR = FloatArray(total)
        val filledG = FloatArray(total)
        val filledB = FloatArray(total)

        // 逐层向内扩散：每个前沿像素取邻域中较亮的已知像素均值，整层算完后再写回。
        while (frontierSize > 0) {
            // Because a layer's results are written only after the whole layer is computed, the
            // order of pixels within a frontier does not affect the output.
            var filledCount = 0
            var nextSize = 0
            for (f in 0 until frontierSize) {
                val idx = frontier[f]
                val y = idx / width
                val x = idx - y * width
                val candR = FloatArray(8)
                val candG = FloatArray(8)
                val candB = FloatArray(8)
                val candLum = FloatArray(8)
                var targetLum = -1f
                var candCount = 0

                for (k in 0 until 8) {
                    val nx = x + neighborDx[k]
                    val ny = y + neighborDy[k]
                    if (nx !in 0 until width || ny !in 0 until height) continue
                    val ni = ny * width + nx
                    if (known[ni]) {
                        val lumVal = 0.299f * r[ni] + 0.587f * g[ni] + 0.114f * b[ni]
                        candR[candCount] = r[ni]
                        candG[candCount] = g[ni]
                        candB[candCount] = b[ni]
                        candLum[candCount] = lumVal
                        if (lumVal > targetLum) targetLum = lumVal
                        candCount++
                    } else if (!queued[ni]) {
                        queued[ni] = true
                        nextFrontier[nextSize++] = ni
                    }
                }

                if (candCount <= 0) continue
                // Only candidates within 25 luminance of the brightest neighbor are averaged,
                // which favors paper over dark edges. Example: neighbors of 200, 190 and 150
                // average only the first two.
                val minLum = targetLum - 25f
                var accR = 0f
                var accG = 0f
                var accB = 0f
                var accCount = 0
                for (j in 0 until candCount) {
                    if (candLum[j] >= minLum) {
                        accR += candR[j]
                        accG += candG[j]
                        accB += candB[j]
                        accCount++
                    }
                }
                if (accCount == 0) {
                    for (j in 0 until candCount) {
                        accR += candR[j]
                        accG += candG[j]
                        accB += candB[j]
                    }
                    accCount = candCount
                }

                filledIdx[filledCount] = idx
                filledR[filledCount] = accR / accCount
                filledG[filledCount] = accG / accCount
                filledB[filledCount] = accB / accCount
                filledCount++
            }

            for (k in 0 until filledCount) {
                val idx = filledIdx[k]
                r[idx] = filledR[k]
                g[idx] = filledG[k]
                b[idx] = filledB[k]
                known[idx] = true
            }
            frontierSize = nextSize
            val swap = nextFrontier
            nextFrontier = frontier
            frontier = swap
        }

        // Six rounds of 4-neighbor averaging smooth the filled region. Each round reads the
        // previous round's values, and pixels on the image border or outside the grown mask are
        // left unchanged.
        val blurR = r.copyOf()
        val blurG = g.copyOf()
        val blurB = b.copyOf()
        repeat(6) {
            for (y in 1 until height - 1) {
                val row = y * width
                for (x in 1 until width - 1) {
                    val idx = row + x
                    if (inpaintMask[idx] == 0.toByte()) continue
                    val up = idx - width
                    val down = idx + width
                    val left = idx - 1
                    val right = idx + 1
                    blurR[idx] = (r[up] + r[down] + r[left] + r[right]) * 0.25f
                    blurG[idx] = (g[up] + g[down] + g[left] + g[right]) * 0.25f
                    blurB[idx] = (b[up] + b[down] + b[left] + b[right]) * 0.25f
                }
            }
            for (y in 1 until height - 1) {
                val row = y * width
                for (x in 1 until width - 1) {
                    val idx = row + x
                    if (inpaintMask[idx] == 0.toByte()) continue
                    r[idx] = blurR[idx]
                    g[idx] = blurG[idx]
                    b[idx] = blurB[idx]
                }
            }
        }

        // Values are rounded and written back as opaque pixels, and unmarked pixels keep their
        // original colors.
        for (idx in 0 until total) {
            if (inpaintMask[idx] == 0.toByte()) continue
            val rr = (r[idx] + 0.5f).toInt().coerceIn(0, 255)
            val gg = (g[idx] + 0.5f).toInt().coerceIn(0, 255)
            val bb = (b[idx] + 0.5f).toInt().coerceIn(0, 255)
            outPixels[idx] = (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
        }
    }

    /**
     * 按裁剪上下文把源图旋转重采样为 UVDoc 输入，遮罩外区域与背景色混合。
     */
    fun prepareUVDocInputPixels(
        srcPixels: IntArray,
        srcW: Int,
        srcH: Int,
        context: UVDocCropContext,
        inW: Int = UVDOC_INPUT_WIDTH,
        inH: Int = UVDOC_INPUT_HEIGHT,
    ): UVDocPreparedPixels? {
        // Source arrays shorter than srcW * srcH, a source with a side of one pixel or less, or a
        // target with a side of one pixel or less yield null.
        if (srcW <= 1 || srcH <= 1 || srcPixels.size < srcW * srcH || inW <= 1 || inH <= 1) return null
        val thetaRad = Math.toRadians(context.thetaDeg)
        val cosT = cos(thetaRad).toFloat()
        val sinT = sin(thetaRad).toFloat()
        val boxCx = context.boxCx.toFloat()
        val boxCy = context.boxCy.toFloat()
        // Half the padded crop size. Target coordinates -1..1 span plus or minus these distances
        // around the box center, along the context's rotated axes.
        val fullW = (context.cropW * 0.5).toFloat()
        val fullH = (context.cropH * 0.5).toFloat()

        val rArr = FloatArray(inW * inH)
        val gArr = FloatArray(inW * inH)
        val bArr = FloatArray(inW * inH)
        val maskProb = FloatArray(inW * inH)

        val srcWFloat = srcW.toFloat()
        val srcHFloat = srcH.toFloat()
        val maxSrcX = (srcW - 1).toFloat()
        val maxSrcY = (srcH - 1).toFloat()

        // 按列预先计算旋转偏移，内层循环只需加法。
        val hhX = FloatArray(inW)
        val hhY = FloatArray(inW)
        // The first column maps to -1 and the last to +1. Example: with 488 columns the step is 2
        // / 487, so both outer columns sit exactly on the crop's edges.
        val hhStepX = 2f / (inW - 1).toFloat()
        for (x in 0 until inW) {
            val rxf = x.toFloat() * hhStepX - 1f
            val tx = rxf * fullW
            hhX[x] = tx * cosT
            hhY[x] = tx * sinT
        }

        val maskSampler = context.maskSampler
        val hhStepY = 2f / (inH - 1).toFloat()
        for (y in 0 until inH) {
            val ryf = y.toFloat() * hhStepY - 1f
            val ty = ryf * fullH
            // The row's offset along the rotated vertical axis is added to the center once per
            // row. The inner loop then only adds the cached column offsets.
            val baseSx = boxCx - ty * sinT
            val baseSy = ty * cosT + boxCy
            val rowOff = y * inW

            for (x in 0 until inW) {
                val sx = baseSx + hhX[x]
                val sy = baseSy + hhY[x]
                val i = rowOff + x

                // Samples past the source bounds take the background color and zero mask
                // probability instead of repeating edge pixels.
                if (sx < 0f || sx > srcWFloat || sy < 0f || sy > srcHFloat) {
                    rArr[i] = UVDOC_BG_R.toFloat()
                    gArr[i] = UVDOC_BG_G.toFloat()
                    bArr[i] = UVDOC_BG_B.toFloat()
                    maskProb[i] = 0f
                    continue
                }

                // Sampling uses the pixel-edge convention, subtracting 0.5 as
                // sampleMaskProbBilinear does, so colors and mask probabilities line up.
                val fx = (sx - 0.5f).coerceIn(0f, maxSrcX)
                val fy = (sy - 0.5f).coerceIn(0f, maxSrcY)
                val x0 = fx.toInt()
                val y0 = fy.toInt()
                val x1 = if (x0 < srcW - 1) x0 + 1 else srcW - 1
                val y1 = if (y0 < srcH - 1) y0 + 1 else srcH - 1
                val wx = fx - x0
                val wy = fy - y0
                val w00 = (1f - wx) * (1f - wy)
                val w10 = wx * (1f - wy)
                val w01 = (1f - wx) * wy
                val w11 = wx * wy

                val p00 = srcPixels[y0 * srcW + x0]
                val p10 = srcPixels[y0 * srcW + x1]
                val p01 = srcPixels[y1 * srcW + x0]
                val p11 = srcPixels[y1 * srcW + x1]

                rArr[i] = ((p00 shr 16) and 0xFF) * w00 + ((p10 shr 16) and 0xFF) * w10 +
                    ((p01 shr 16) and 0xFF) * w01 + ((p11 shr 16) and 0xFF) * w11
                gArr[i] = ((p00 shr 8) and 0xFF) * w00 + ((p10 shr 8) and 0xFF) * w10 +
                    ((p01 shr 8) and 0xFF) * w01 + ((p11 shr 8) and 0xFF) * w11
                bArr[i] = (p00 and 0xFF) * w00 + (p10 and 0xFF) * w10 +
                    (p01 and 0xFF) * w01 + (p11 and 0xFF) * w11

                // The mask is queried at the same source point as the color, so the probability
                // matches the pixel drawn.
                maskProb[i] = maskSampler.sample(sx, sy)
            }
        }

        // Probability at or above 0.35 counts as foreground. An input with no foreground yields
        // null before the component search.
        val fgBin = ByteArray(inW * inH) { i ->
            if (maskProb[i] >= 0.35f) 1 else 0
        }
        if (fgBin.count { it != 0.toByte() } == 0) return null
        val centeredFg = keepBestCenteredComponent(fgBin, inW, inH) ?: return null

        // The chosen region is grown by 3 px, then box-blurred with radius 2. This gives an alpha
        // that stays fully opaque well inside the region and fades to the background over a few
        // pixels outside.
        val dilated = dilateBinaryEllipse(
            mask = centeredFg,
            width = inW,
            height = inH,
            radius = 3,
        )
        val softMask = boxBlurBinaryToFloat(
            mask = dilated,
            width = inW,
            height = inH,
            radius = 2,
        )

        val outPixels = IntArray(inW * inH)
        for (idx in outPixels.indices) {
            val alpha = softMask[idx].coerceIn(0f, 1f)
            val outSide = 1f - alpha
            // Alpha blends the sampled color with the background. Example: red 200 at alpha 0.5
            // over a background red of 24 gives 112.
            val rr = (rArr[idx] * alpha + UVDOC_BG_R * outSide + 0.5f).toInt().coerceIn(0, 255)
            val gg = (gArr[idx] * alpha + UVDOC_BG_G * outSide + 0.5f).toInt().coerceIn(0, 255)
            val bb = (bArr[idx] * alpha + UVDOC_BG_B * outSide + 0.5f).toInt().coerceIn(0, 255)
            outPixels[idx] = (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
        }

        // The context is returned with the pixels so finalizeUVDocUnwarp can map the grid back to
        // the same source frame.
        return UVDocPreparedPixels(
            outPixels,
            inW,
            inH,
            context,
        )
    }

    /** 默认输入尺寸 488x712。 */
    fun prepareUVDocInput(
        source: Bitmap,
        context: UVDocCropContext,
        inW: Int = UVDOC_INPUT_WIDTH,
        inH: Int = UVDOC_INPUT_HEIGHT,
    ): Bitmap? {
        // Recycled or degenerate sources yield null, as does any null from
        // prepareUVDocInputPixels.
        if (source.isRecycled || source.width <= 1 || source.height <= 1) return null
        val srcPixels = IntArray(source.width * source.height)
        source.getPixels(srcPixels, 0, source.width, 0, 0, source.width, source.height)
        val prepared = prepareUVDocInputPixels(
            srcPixels = srcPixels,
            srcW = source.width,
            srcH = source.height,
            context = context,
            inW = inW,
            inH = inH,
        ) ?: return null
        return Bitmap.createBitmap(prepared.width, prepared.height, Bitmap.Config.ARGB_8888).also { bitmap ->
            bitmap.setPixels(prepared.argbPixels, 0, prepared.width, 0, 0, prepared.width, prepared.height)
        }
    }

    /**
     * 校验 UV 网格：数值有限、覆盖范围足够、左右与上下边有序，且翻折单元不超过 1%。
     */
    fun isValidUVGrid2D(
        gridX: FloatArray,
        gridY: FloatArray,
        gridH: Int = UVDOC_GRID_HEIGHT,
        gridW: Int = UVDOC_GRID_WIDTH,
    ): Boolean {
        // A grid needs at least 2 x 2 points and arrays holding gridH * gridW values. Extra
        // trailing values are ignored.
        if (gridH < 2 || gridW < 2 || gridX.size < gridH * gridW || gridY.size < gridH * gridW) return false

        var minX = Double.POSITIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY
        for (i in 0 until gridH * gridW) {
            val x = gridX[i].toDouble()
            val y = gridY[i].toDouble()
            if (!x.isFinite() || !y.isFinite()) return false
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
        }
        // Coordinates must spread at least 0.35 on each axis. Since the grid maps into -1..1 of
        // the crop, this rejects grids that squeeze the whole output into a small patch.
        if (maxX - minX < 0.35 || maxY - minY < 0.35) return false

        // The mean of the right column's x must exceed the left column's by 0.25, and the mean of
        // the bottom row's y must exceed the top row's by 0.25. This rejects mirrored grids and
        // grids that collapse on either axis.
        fun computeTopBottomMonotonic(): Boolean {
            var sumLeft = 0.0
            var sumRight = 0.0
            for (y in 0 until gridH) {
                val idx = y * gridW
                sumLeft += gridX[idx].toDouble()
                sumRight += gridX[idx + (gridW - 1)].toDouble()
            }
            val meanLeft = sumLeft / gridH.toDouble()
            val meanRight = sumRight / gridH.toDouble()

            var sumTop = 0.0
            var sumBottom = 0.0
            for (x in 0 until gridW) {
                sumTop += gridY[x].toDouble()
                sumBottom += gridY[(gridH - 1) * gridW + x].toDouble()
            }
            val meanTop = sumTop / gridW.toDouble()
            val meanBottom = sumBottom / gridW.toDouble()
            return !(meanRight - meanLeft < 0.25 || meanBottom - meanTop < 0.25)
        }
        if (!computeTopBottomMonotonic()) return false

        var flipped = 0
        var points = 0
        // For each cell, the cross product of the right step and the down step must be positive,
        // and neither step may go backward by 0.02 or more. Otherwise the cell is counted as
        // folded.
        for (y in 0 until gridH - 1) {
            val row = y * gridW
            for (x in 0 until gridW - 1) {
                points++
                val i0 = row + x
                val i1 = i0 + 1
                val i2 = i0 + gridW
                val x01 = gridX[i1] - gridX[i0]
                val y01 = gridY[i1] - gridY[i0]
                val x02 = gridX[i2] - gridX[i0]
                val y02 = gridY[i2] - gridY[i0]
                val cross = x01 * y02 - x02 * y01
                if (cross <= 0f || x01 <= -0.02f || y02 <= -0.02f) flipped++
            }
        }
        // Example: a 45 x 31 grid has 1320 cells, so 13 folded cells pass and 14 (about 1.06%)
        // fail.
        return !(flipped.toDouble() / maxOf(1, points) > 0.01)
    }

    /**
     * 用 UVDoc 网格把裁剪区域反采样为展平图；maskEdgeTrim 时修补落在贴纸外的边角。
     */
    fun unwarpPixelsWithUVGrid(
        srcPixels: IntArray,
        srcW: Int,
        srcH: Int,
        gridX: FloatArray,
        gridY: FloatArray,
        context: UVDocCropContext,
        gridH: Int = UVDOC_GRID_HEIGHT,
        gridW: Int = UVDOC_GRID_WIDTH,
        maxOutputEdge: Int = 760,
        maskEdgeTrim: Boolean = true,
        edgeMargin: Float = 0.01f,
    ): UVDocUnwarpedPixels? {
        // Undersized sources, a maxOutputEdge under 16 and grids failing isValidUVGrid2D all yield
        // null.
        if (srcW <= 1 || srcH <= 1 || srcPixels.size < srcW * srcH) return null
        if (maxOutputEdge < 16) return null
        if (!isValidUVGrid2D(
                gridX = gridX,
                gridY = gridY,
                gridH = gridH,
                gridW = gridW,
            )
        ) return null

        val thetaRad = Math.toRadians(context.thetaDeg)
        val cosT = cos(thetaRad)
        val sinT = sin(thetaRad)

        // 网格坐标 [-1, 1] 映射回源图像素坐标。
        val mapX = FloatArray(gridH * gridW)
        val mapY = FloatArray(gridH * gridW)
        for (i in 0 until gridH * gridW) {
            // Grid x and y are scaled by half the padded crop size, rotated by the context angle
            // and added to the box center. This is the inverse of the mapping used to build the
            // input, so the mapped grid lands in source pixels.
            val rx = context.cropW * 0.5 * gridX[i].toDouble()
            val ry = context.cropH * 0.5 * gridY[i].toDouble()
            val sx = context.boxCx + rx * cosT - ry * sinT
            val sy = context.boxCy + rx * sinT + ry * cosT
            mapX[i] = sx.toFloat()
            mapY[i] = sy.toFloat()
        }

        // Mean polyline length, in source pixels, of the chosen grid rows (horizontal) or columns
        // (vertical). Comparing the two estimates the flattened aspect ratio.
        fun gridSpanAt(indices: IntArray, horizontal: Boolean): Double {
            var span = 0.0
            if (horizontal) {
                for (y in indices) {
                    val row = y * gridW
                    var lineSpan = 0.0
                    for (x in 0 until gridW - 1) {
                        val idx0 = row + x
                        val idx1 = idx0 + 1
                        lineSpan += hypot(
                            (mapX[idx1] - mapX[idx0]).toDouble(),
                            (mapY[idx1] - mapY[idx0]).toDouble(),
                        )
                    }
                    span += lineSpan
                }
            } else {
                for (x in indices) {
                    var lineSpan = 0.0
                    for (y in 0 until gridH - 1) {
                        val idx0 = y * gridW + x
                        val idx1 = idx0 + gridW
                        lineSpan += hypot(
                            (mapX[idx1] - mapX[idx0]).toDouble(),
                            (mapY[idx1] - mapY[idx0]).toDouble(),
                        )
                    }
                    span += lineSpan
                }
            }
            return span / indices.size.toDouble()
        }

        // Three rows and three columns near the top, middle and bottom and near the left, middle
        // and right are averaged. Smaller grids use their first, middle and last lines.
        val sampleYIndices = if (gridH >= UVDOC_GRID_HEIGHT) {
            intArrayOf(2, 22, 42)
        } else {
            intArrayOf(0, gridH / 2, gridH - 1)
        }
        val sampleXIndices = if (gridW >= UVDOC_GRID_WIDTH) {
            intArrayOf(2, 15, 28)
        } else {
            intArrayOf(0, gridW / 2, gridW - 1)
        }
        val spanHoriz = gridSpanAt(sampleYIndices, horizontal = true)
        val spanVert = gridSpanAt(sampleXIndices, horizontal = false).coerceAtLeast(1.0)
        // The aspect is clamped to 0.48..1.45. The vertical span is floored at 1 px, so a
        // collapsed grid cannot divide by zero.
        val aspect = (spanHoriz / spanVert).coerceIn(0.48, 1.45)

        // Clearing the low bit makes the long side even, and the short side is made even below.
        // Example: 761 becomes 760.
        val baseEdge = (maxOutputEdge and 1.inv()).coerceAtLeast(16)
        val outW: Int
        val outH: Int
        if (aspect <= 1.0) {
            outH = baseEdge
            // Example: edge 760 and aspect 0.7 give outH 760 and outW = max(16, 364, 532) = 532,
            // where 364 is the 0.48 floor rounded and made even.
            outW = maxOf(16, (outH * 0.48).roundToInt() and 1.inv(), (outH * aspect).roundToInt() and 1.inv())
        } else {
            outW = baseEdge
            outH = maxOf(16, (outW / 1.45).roundToInt() and 1.inv(), (outW / aspect).roundToInt() and 1.inv())
        }

        val out = IntArray(outW * outH)
        // The trim mask is allocated only when trimming is on. It records output pixels whose
        // source is missing or likely off the sticker.
        val outsideMask = if (maskEdgeTrim) ByteArray(out.size) else null
        var outsideCount = 0

        val xGridFloat = FloatArray(outW)
        val xCellIndex = IntArray(outW)
        val xInterp = FloatArray(outW)
        val dewarpX = (gridW - 1).toFloat()
        val xCellMax = gridW - 2
        // Output columns cover the grid widened by edgeMargin at each end. The cell index is
        // clamped and the weight is not, so the outer columns extrapolate. Example: 532 columns on
        // a 31-wide grid give column 0 a grid position of -0.27, so it uses cell 0 with weight
        // -0.27.
        for (x in 0 until outW) {
            val tx = (x + 0.5f) / outW.toFloat()
            val gridPos = (-edgeMargin + tx * (1f + 2f * edgeMargin)) * dewarpX
            val ix = floor(gridPos).toInt()
            xGridFloat[x] = tx
            xCellIndex[x] = ix.coerceIn(0, xCellMax)
            xInterp[x] = gridPos - xCellIndex[x]
        }

        val srcWFloat = srcW.toFloat()
        val srcHFloat = srcH.toFloat()
        val maxSrcX = (srcW - 1).toFloat()
        val maxSrcY = (srcH - 1).toFloat()
        val dewarpY = (gridH - 1).toFloat()
        val yCellMax = gridH - 2
        val maskSampler = context.maskSampler

        for (y in 0 until outH) {
            val ty = (y + 0.5f) / outH.toFloat()
            val gridPos = (-edgeMargin + ty * (1f + 2f * edgeMargin)) * dewarpY
            val iy = floor(gridPos).toInt()
            val yClamped = iy.coerceIn(0, yCellMax)
            val wy = gridPos - yClamped
            val wy1 = 1f - wy
            val row00 = yClamped * gridW
            val row10 = row00 + gridW
            val yBase = y * outW

            // Distance from the nearest top or bottom edge in output fractions, combined per
            // column with the horizontal distance to decide whether a pixel is near the border.
            val vLower = minOf(ty, 1f - ty)

            for (x in 0 until outW) {
                val cell = xCellIndex[x]
                val wx = xInterp[x]
                val wx1 = 1f - wx

                val w00 = wx1 * wy1
                val w10 = wx * wy1
                val w01 = wx1 * wy
                val w11 = wx * wy

                val i00 = row00 + cell
                val i10 = i00 + 1
                val i01 = row10 + cell
                val i11 = i01 + 1

                val sAxisX = mapX[i00] * w00 + mapX[i10] * w10 + mapX[i01] * w01 + mapX[i11] * w11
                val sAxisY = w00 * mapY[i00] + w10 * mapY[i10] + w01 * mapY[i01] + w11 * mapY[i11]

                // Outside is tested on the unclamped source point. The sample itself is clamped,
                // so such pixels still get a color, later replaced if trimming is on.
                val outside = sAxisX < 0f || sAxisX > srcWFloat || sAxisY < 0f || sAxisY > srcHFloat
                val sx = (sAxisX - 0.5f).coerceIn(0f, maxSrcX)
                val sy = (sAxisY - 0.5f).coerceIn(0f, maxSrcY)
                val x0 = sx.toInt()
                val y0 = sy.toInt()
                val x1 = if (x0 < srcW - 1) x0 + 1 else srcW - 1
                val y1 = if (y0 < srcH - 1) y0 + 1 else srcH - 1
                val sx0 = sx - x0
                val sy0 = sy - y0
                val sx1 = 1f - sx0
                val sy1 = 1f - sy0

                val w00s = sx1 * sy1
                val w10s = sx0 * sy1
                val w01s = sx1 * sy0
                val w11s = sx0 * sy0

                val p00 = srcPixels[y0 * srcW + x0]
                val p10 = srcPixels[y0 * srcW + x1]
                val p01 = srcPixels[y1 * srcW + x0]
                val p11 = srcPixels[y1 * srcW + x1]

                val rr = (
                    (((p00 shr 16) and 0xFF) * w00s + ((p10 shr 16) and 0xFF) * w10s +
                        ((p01 shr 16) and 0xFF) * w01s + ((p11 shr 16) and 0xFF) * w11s + 0.5f
                    ).toInt().coerceIn(0, 255)
                )
                val gg = (
                    (((p00 shr 8) and 0xFF) * w00s + ((p10 shr 8) and 0xFF) * w10s +
                        ((p01 shr 8) and 0xFF) * w01s + ((p11 shr 8) and 0xFF) * w11s + 0.5f
                    ).toInt().coerceIn(0, 255)
                )
                val bb = (
                    ((p00 and 0xFF) * w00s + (p10 and 0xFF) * w10s +
                        (p01 and 0xFF) * w01s + (p11 and 0xFF) * w11s + 0.5f
                    ).toInt().coerceIn(0, 255)
                )

                val outputIdx = yBase + x
                out[outputIdx] = (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
                if (outsideMask != null) {
                    val ux = xGridFloat[x]
                    val uxLower = minOf(ux, 1f - ux)
                    val lower = minOf(uxLower, vLower)

                    // 落在源图外，或靠近边缘且遮罩概率偏低的像素需要修补。
                    if (outside || (lower < 0.14f && maskSampler.sample(sAxisX, sAxisY) < 0.70f)) {
                        // Only pixels within 14% of any output edge are checked against the mask
                        // at 0.70, so low mask values in the interior never trigger patching.
                        outsideMask[outputIdx] = 1
                        outsideCount++
                    }
                }
            }
        }

        if (outsideMask != null && outsideCount > 0) {
            val ratio = outsideCount.toDouble() / out.size.toDouble()
            // Patching runs only when under 26% of the output is marked. Larger shares are left
            // unpatched.
            if (ratio < 0.26) {
                inpaintCornerArtifacts(out, outsideMask, outW, outH)
            }
        }

        return UVDocUnwarpedPixels(out, outW, outH)
    }

    /**
     * 把模型原始输出拆成 X/Y 网格，再展平源图。
     */
    fun finalizeUVDocUnwarp(
        source: Bitmap,
        rawGridOutput: FloatArray,
        context: UVDocCropContext,
        gridH: Int = UVDOC_GRID_HEIGHT,
        gridW: Int = UVDOC_GRID_WIDTH,
        maxOutputEdge: Int = 760,
        maskEdgeTrim: Boolean = true,
    ): Bitmap? {
        // The raw output must hold at least 2 * gridH * gridW values, and a recycled or degenerate
        // source yields null.
        if (source.isRecycled || source.width <= 1 || source.height <= 1 || rawGridOutput.size < gridH * gridW * 2) return null
        // The raw output is read as two planes: the first gridH * gridW values are grid x and the
        // next gridH * gridW are grid y, each row-major.
        val gridX = FloatArray(gridH * gridW) { idx -> rawGridOutput[idx] }
        val gridY = FloatArray(gridH * gridW) { idx -> rawGridOutput[gridH * gridW + idx] }
        val srcPixels = IntArray(source.width * source.height)
        source.getPixels(srcPixels, 0, source.width, 0, 0, source.width, source.height)
        val unwarped = unwarpPixelsWithUVGrid(
            srcPixels = srcPixels,
            srcW = source.width,
            srcH = source.height,
            gridX = gridX,
            gridY = gridY,
            context = context,
            gridH = gridH,
            gridW = gridW,
            maxOutputEdge = maxOutputEdge,
            maskEdgeTrim = maskEdgeTrim,
        ) ?: return null
        return Bitmap.createBitmap(unwarped.width, unwarped.height, Bitmap.Config.ARGB_8888).also { bitmap ->
            bitmap.setPixels(unwarped.argbPixels, 0, unwarped.width, 0, 0, unwarped.width, unwarped.height)
        }
    }
}
