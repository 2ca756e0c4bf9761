/*
 * Holds a sticker's four-corner placement on a bitmap in normalized 0..1 coordinates, plus edge
 * curve depths, and maps a parameter (s, t) into the curved quad through pointAt. Every edit
 * returns a new copy. movingCorner checks each candidate with isValidConvexQuad and falls back to
 * bisection or single-axis moves, translated keeps the whole quad on the canvas, and the sag
 * helpers drive a slider within CURVE_MIN..CURVE_MAX. Both isValidConvexQuad and containsPoint
 * depend on the corner order topLeft, topRight, bottomRight, bottomLeft, which is clockwise on
 * screen with y pointing down.
 */
package com.quaririo.zhengdian.data.cutout

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 在位图上的四角透视对位（归一化坐标）。
 * 四点顺序：左上 → 右上 → 右下 → 左下（顺时针）。
 * [topCurveSag] / [bottomCurveSag] 为上下边弧深（归一化）。
 */
data class StickerAlignment(
    val topLeft: NormPoint,
    val topRight: NormPoint,
    val bottomRight: NormPoint,
    val bottomLeft: NormPoint,
    val topCurveSag: Double = 0.055,
    val bottomCurveSag: Double = 0.085,
    /** 左右边弧深（归一化） */
    val leftCurveSag: Double = 0.0,
    val rightCurveSag: Double = 0.0,
    /** 双向弯折的脊线位置 s0，使用时限制在 [0.22,0.78]，默认居中。 */
    val cylinderRidgeS0: Double = 0.5,
) {
    companion object {
        /** 四边形相邻顶点间的最小边长（归一化）。 */
        const val MIN_EDGE_LENGTH = 0.06

        /** 相邻两边叉积的下限，避免角度接近 180° 的扁四边形。 */
        const val MIN_CORNER_CROSS = 0.0015

        /** 四边形最小面积（归一化）。 */
        const val MIN_QUAD_AREA = 0.004

        /**
         * A slightly tapered trapezoid: the top is 0.64 wide, the bottom 0.60, and the height is
         * 0.52. It uses the default sags.
         */
        fun defaultCentered() =
            StickerAlignment(
                topLeft = NormPoint(0.18, 0.24),
                topRight = NormPoint(0.82, 0.24),
                bottomRight = NormPoint(0.80, 0.76),
                bottomLeft = NormPoint(0.20, 0.76),
            )

        /**
         * 对位页滑条：将 [avg] 按 CURVE_MAX 映射为百分比。
         */
        fun curveDisplayPercent(avg: Float): Int =
            (avg / CURVE_MAX * 100f).roundToInt()

        /** 边弯曲深度范围。 */
        const val CURVE_MIN = -0.06f
        /**
         * curveDisplayPercent shows CURVE_MAX as 100% and CURVE_MIN as -25%.
         */
        const val CURVE_MAX = 0.24f
    }

    fun cornerPoint(corner: StickerCorner): NormPoint = when (corner) {
        StickerCorner.TOP_LEFT -> topLeft
        StickerCorner.TOP_RIGHT -> topRight
        StickerCorner.BOTTOM_RIGHT -> bottomRight
        StickerCorner.BOTTOM_LEFT -> bottomLeft
    }

    fun replacingCorner(corner: StickerCorner, point: NormPoint): StickerAlignment =
        when (corner) {
            StickerCorner.TOP_LEFT -> copy(topLeft = point)
            StickerCorner.TOP_RIGHT -> copy(topRight = point)
            StickerCorner.BOTTOM_RIGHT -> copy(bottomRight = point)
            StickerCorner.BOTTOM_LEFT -> copy(bottomLeft = point)
        }

    /**
     * 按参数 (s, t) 在弯曲四边形内取点：上下边与左右边各带弧深，水平方向按脊线双向弯折。
     * [s] 沿水平方向，[t] 自顶向下。
     */
    fun pointAt(
        s: Double,
        t: Double,
    ): NormPoint {
        // At s=0 the numerator equals a, so sm=0. At s=1 it equals b, so sm=1. In between, the
        // sine makes sm advance fastest near s0. With s0=0.5, s=0.5 gives sm=0.5.
        val s0 = cylinderRidgeS0.coerceIn(0.22, 0.78)
        val k0 = 0.72
        val a = sin(-k0 * s0)
        val b = sin(k0 * (1.0 - s0))
        // With s0 held in [0.22,0.78], b-a stays positive; max only guards the division.
        val denom = max(1e-5, b - a)
        val sm = (sin(k0 * (s - s0)) - a) / denom
        // bubble is 0 at sm=0 and sm=1 and reaches 1 at sm=0.5. Edge sag therefore vanishes at the
        // corners and peaks mid-edge. vBubble does the same along t.
        val bubble = 4.0 * sm * (1.0 - sm)
        val vBubble = 4.0 * t * (1.0 - t)
        val topEdgeX = topRight.x - topLeft.x
        val topEdgeY = topRight.y - topLeft.y
        val botEdgeX = bottomRight.x - bottomLeft.x
        val botEdgeY = bottomRight.y - bottomLeft.y
        val leftEdgeX = bottomLeft.x - topLeft.x
        val leftEdgeY = bottomLeft.y - topLeft.y
        val rightEdgeX = bottomRight.x - topRight.x
        val rightEdgeY = bottomRight.y - topRight.y
        // 上下边沿左右边平均方向偏移，左右边沿上下边平均方向偏移
        val downX = (leftEdgeX + rightEdgeX) * 0.5
        val downY = (leftEdgeY + rightEdgeY) * 0.5
        val acrossX = (topEdgeX + botEdgeX) * 0.5
        val acrossY = (topEdgeY + botEdgeY) * 0.5

        // Displacement is sag × bubble × the average side vector, so sag is a fraction of the
        // quad's height. Positive sag bows an edge downward and negative sag bows it upward.
        // Example: bottomCurveSag 0.085 at sm=0.5 moves the bottom midpoint by 0.085·down.
        val dispTopX = topCurveSag * bubble * downX
        val dispTopY = topCurveSag * bubble * downY
        val dispBotX = bottomCurveSag * bubble * downX
        val dispBotY = bottomCurveSag * bubble * downY
        val dispLeftX = leftCurveSag * vBubble * acrossX
        val dispLeftY = leftCurveSag * vBubble * acrossY
        val dispRightX = rightCurveSag * vBubble * acrossX
        val dispRightY = rightCurveSag * vBubble * acrossY

        // Each edge is a straight interpolation between its corners plus its bowed displacement.
        val horizTopX = (1.0 - sm) * topLeft.x + sm * topRight.x + dispTopX
        val horizTopY = (1.0 - sm) * topLeft.y + sm * topRight.y + dispTopY
        val horizBotX = (1.0 - sm) * bottomLeft.x + sm * bottomRight.x + dispBotX
        val horizBotY = (1.0 - sm) * bottomLeft.y + sm * bottomRight.y + dispBotY
        val vertLeftX = (1.0 - t) * topLeft.x + t * bottomLeft.x + dispLeftX
        val vertLeftY = (1.0 - t) * topLeft.y + t * bottomLeft.y + dispLeftY
        val vertRightX = (1.0 - t) * topRight.x + t * bottomRight.x + dispRightX
        val vertRightY = (1.0 - t) * topRight.y + t * bottomRight.y + dispRightY

        // The plain bilinear point of the four corners, which the blend subtracts once.
        val baseTlx = (1.0 - sm) * (1.0 - t) * topLeft.x + sm * (1.0 - t) * topRight.x + sm * t * bottomRight.x + (1.0 - sm) * t * bottomLeft.x
        val baseTly = (1.0 - sm) * (1.0 - t) * topLeft.y + sm * (1.0 - t) * topRight.y + sm * t * bottomRight.y + (1.0 - sm) * t * bottomLeft.y

        // Coons-patch blend. At t=0 the vertical terms reduce to the bilinear top, so p lands on
        // horizTop and the curved edges are reproduced exactly. The corners stay fixed because
        // every displacement is zero there.
        val px = (1.0 - t) * horizTopX + t * horizBotX + (1.0 - sm) * vertLeftX + sm * vertRightX - baseTlx
        val py = (1.0 - t) * horizTopY + t * horizBotY + (1.0 - sm) * vertLeftY + sm * vertRightY - baseTly
        return NormPoint(px, py)
    }

    /**
     * 四角顺序为顺时针时：顶点在 0..1、相邻边不过短、每个角不过尖、面积不过小。
     * @param minCross 相邻边叉积下限。
     */
    fun isValidConvexQuad(
        minEdge: Double = MIN_EDGE_LENGTH,
        minCross: Double = MIN_CORNER_CROSS,
        minArea: Double = MIN_QUAD_AREA,
    ): Boolean {
        val pts = arrayOf(topLeft, topRight, bottomRight, bottomLeft)
        for (p in pts) {
            if (!p.x.isFinite() || !p.y.isFinite()) return false
            // A 1e-6 tolerance lets corners sitting exactly on 0 or 1 pass despite rounding.
            if (p.x < -1e-6 || p.x > 1.000001 || p.y < -1e-6 || p.y > 1.000001) return false
        }
        val dx = DoubleArray(4)
        val dy = DoubleArray(4)
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            dx[i] = b.x - a.x
            dy[i] = b.y - a.y
            // dx/dy[i] is the edge from corner i to the next corner.
            if (hypot(dx[i], dy[i]) < minEdge) return false
        }
        for (i in dx.indices) {
            val j = (i + 1) % 4
            // z is the cross product of consecutive edges. It must exceed minCross on every
            // corner. This rejects flat and reflex corners, and it also rejects counter-clockwise
            // ordering, where z turns negative.
            val z = dx[i] * dy[j] - dy[i] * dx[j]
            if (z <= minCross) return false
        }
        // Shoelace sum. For this corner order it is positive, and half of it is the area. The
        // default quad gives 0.62×0.52≈0.32.
        var area2 = 0.0
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            area2 += a.x * b.y - a.y * b.x
        }
        return area2 * 0.5 >= minArea
    }

    /**
     * 拖动单角到 [rawTarget]（先 clamp 到 0..1）。若直接替换不合法，沿锚点到目标的连线二分取最远合法点，
     * 再与只改横坐标或只改纵坐标的候选比较，取离目标最近的合法结果。
     */
    fun movingCorner(corner: StickerCorner, rawTarget: NormPoint): StickerAlignment {
        val clampedTarget = NormPoint(
            rawTarget.x.coerceIn(0.0, 1.0),
            rawTarget.y.coerceIn(0.0, 1.0),
        )
        val direct = replacingCorner(corner, clampedTarget)
        // Fast path: the target itself gives a valid quad.
        if (direct.isValidConvexQuad()) return direct
        // Without a valid starting quad there is no legal point to bisect from, so the alignment
        // is kept as is.
        if (!isValidConvexQuad()) return this

        val anchor = cornerPoint(corner)
        fun lerp(t: Double) = NormPoint(
            anchor.x + (clampedTarget.x - anchor.x) * t,
            anchor.y + (clampedTarget.y - anchor.y) * t,
        )
        fun distSq(a: NormPoint, b: NormPoint): Double {
            val dx = a.x - b.x
            val dy = a.y - b.y
            return dx * dx + dy * dy
        }

        var best = this
        var lo = 0.0
        var hi = 1.0
        // lo tracks the largest fraction found valid and hi the smallest found invalid. Ten
        // halvings narrow the step to 1/1024 of the anchor-to-target segment. If no midpoint is
        // valid, best stays this.
        repeat(10) {
            val mid = 0.5 * (lo + hi)
            val candidate = replacingCorner(corner, lerp(mid))
            if (candidate.isValidConvexQuad()) {
                best = candidate
                lo = mid
            } else {
                hi = mid
            }
        }

        // 只改横坐标或只改纵坐标的候选
        val c0 = replacingCorner(corner, NormPoint(clampedTarget.x, anchor.y))
        val c1 = replacingCorner(corner, NormPoint(anchor.x, clampedTarget.y))

        var bestDist = distSq(best.cornerPoint(corner), clampedTarget)
        if (c0.isValidConvexQuad()) {
            val d = distSq(c0.cornerPoint(corner), clampedTarget)
            if (d < bestDist) {
                best = c0
                bestDist = d
            }
        }
        // c1 wins only if it is strictly closer than both the bisection result and c0.
        if (c1.isValidConvexQuad() && distSq(c1.cornerPoint(corner), clampedTarget) < bestDist) {
            return c1
        }
        return best
    }

    /** 在四边形内（含边）。 */
    fun containsPoint(point: NormPoint): Boolean {
        fun cross(a: NormPoint, b: NormPoint, p: NormPoint): Double =
            (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)
        val pts = listOf(topLeft, topRight, bottomRight, bottomLeft)
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            // For this clockwise order, interior points give a non-negative cross on every edge,
            // and points on an edge give 0 and count as inside.
            if (cross(a, b, point) < 0.0) return false
        }
        return true
    }

    /** 整体平移四角（归一化），限制在画布内。 */
    fun translated(dx: Double, dy: Double): StickerAlignment {
        val all = listOf(topLeft, topRight, bottomRight, bottomLeft)
        val minX = all.minOf { it.x }
        val maxX = all.maxOf { it.x }
        val minY = all.minOf { it.y }
        val maxY = all.maxOf { it.y }
        // The shift is clamped so the bounding box stays in 0..1. Example: with minX 0.18, maxX
        // 0.82 and dx 0.3, safeDx is 0.18.
        val safeDx = dx.coerceIn(-minX, 1.0 - maxX)
        val safeDy = dy.coerceIn(-minY, 1.0 - maxY)
        // The second clamp absorbs floating-point overshoot after adding the shift.
        fun mv(p: NormPoint) = NormPoint(
            (p.x + safeDx).coerceIn(0.0, 1.0),
            (p.y + safeDy).coerceIn(0.0, 1.0),
        )
        return copy(
            topLeft = mv(topLeft),
            topRight = mv(topRight),
            bottomRight = mv(bottomRight),
            bottomLeft = mv(bottomLeft),
        )
    }

    /** 整张位图顺时针旋转 90°。 */
    fun rotatedClockwise90(): StickerAlignment {
        // (x, y) → (1−y, x). The corner roles rotate with it, so the old bottomLeft becomes the
        // new topLeft. Example: topLeft (0.18,0.24) → topRight (0.76,0.18).
        fun rot(p: NormPoint) = NormPoint(
            (1.0 - p.y).coerceIn(0.0, 1.0),
            p.x.coerceIn(0.0, 1.0),
        )
        return copy(
            topLeft = rot(bottomLeft),
            topRight = rot(topLeft),
            bottomRight = rot(topRight),
            bottomLeft = rot(bottomRight),
            // 弧深保持不变。
        )
    }

    /** 对位页滑条用的平均弯曲深度（限制在 CURVE_MIN..CURVE_MAX）。 */
    fun clampedAverageCurveSag(): Float {
        // The defaults give (0.055+0.085)/2 = 0.07.
        val avg = ((topCurveSag + bottomCurveSag) / 2.0).toFloat()
        return avg.coerceIn(CURVE_MIN, CURVE_MAX)
    }

    /**
     * 保持上下差不变，整体平移上下弧深，使平均值等于 [newAvg]（各自再限制范围）。
     */
    fun withAverageCurveSag(newAvg: Float): StickerAlignment {
        val target = newAvg.toDouble().coerceIn(CURVE_MIN.toDouble(), CURVE_MAX.toDouble())
        val currentAvg = (topCurveSag + bottomCurveSag) / 2.0
        // Both sags shift by the same delta, which keeps their difference. Example: from the
        // defaults, newAvg 0.2 gives delta 0.13, so top becomes 0.185 and bottom 0.215. The wider
        // per-edge range of -0.10..0.28 only breaks the difference at its ends.
        val delta = target - currentAvg
        return copy(
            topCurveSag = (topCurveSag + delta).coerceIn(-0.10, 0.28),
            bottomCurveSag = (bottomCurveSag + delta).coerceIn(-0.10, 0.28),
        )
    }

    /** 四角归一化轴对齐外接框。 */
    fun boundingBox(): NormalizedBox {
        val xs = listOf(topLeft.x, topRight.x, bottomRight.x, bottomLeft.x)
        val ys = listOf(topLeft.y, topRight.y, bottomRight.y, bottomLeft.y)
        // Capping left and top at 0.92, and pushing right and bottom to at least +0.08, keeps the
        // box at least 0.08 wide and tall.
        val l = xs.min().toFloat().coerceIn(0f, 0.92f)
        val t = ys.min().toFloat().coerceIn(0f, 0.92f)
        val r = xs.max().toFloat().coerceIn((l + 0.08f).coerceAtMost(1f), 1f)
        val b = ys.max().toFloat().coerceIn((t + 0.08f).coerceAtMost(1f), 1f)
        return NormalizedBox(l, t, r, b)
    }
}
