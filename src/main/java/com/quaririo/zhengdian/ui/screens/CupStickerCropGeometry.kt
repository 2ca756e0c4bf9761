package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import com.quaririo.zhengdian.data.cutout.NormPoint
import com.quaririo.zhengdian.data.cutout.StickerAlignment
import java.io.ByteArrayOutputStream
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Maps a normalized image point into view pixels inside [imageRect]. */
internal fun normToView(point: NormPoint, imageRect: Rect): Offset =
    Offset(
        imageRect.left + point.x.toFloat() * imageRect.width,
        imageRect.top + point.y.toFloat() * imageRect.height,
    )

/**
 * The nearest corner within [handleHitRadiusPx] of [point], else the whole box when the touch lands
 * inside the quad, else null.
 */
internal fun hitTestCrop(
    point: Offset,
    imageRect: Rect,
    alignment: StickerAlignment,
    handleHitRadiusPx: Float,
): CropDragHandle? {
    val nearest = listOf(
        CropDragHandle.TOP_LEFT to normToView(alignment.topLeft, imageRect),
        CropDragHandle.TOP_RIGHT to normToView(alignment.topRight, imageRect),
        CropDragHandle.BOTTOM_RIGHT to normToView(alignment.bottomRight, imageRect),
        CropDragHandle.BOTTOM_LEFT to normToView(alignment.bottomLeft, imageRect),
    ).minBy { (_, center) -> hypot(point.x - center.x, point.y - center.y) }
    if (hypot(point.x - nearest.second.x, point.y - nearest.second.y) <= handleHitRadiusPx) return nearest.first
    val local = NormPoint(
        ((point.x - imageRect.left) / imageRect.width).toDouble(),
        ((point.y - imageRect.top) / imageRect.height).toDouble(),
    )
    return if (alignment.containsPoint(local)) CropDragHandle.MOVE_BOX else null
}

/** Moves the dragged corner (kept a valid quad) or the whole box by [dragAmount] view pixels. */
internal fun updateAlignmentFromDrag(
    alignment: StickerAlignment,
    handle: CropDragHandle,
    dragAmount: Offset,
    imageRect: Rect,
): StickerAlignment {
    val dx = (dragAmount.x / imageRect.width).toDouble()
    val dy = (dragAmount.y / imageRect.height).toDouble()
    val corner = handle.toStickerCorner() ?: return alignment.translated(dx, dy)
    val from = alignment.cornerPoint(corner)
    return alignment.movingCorner(corner, NormPoint(from.x + dx, from.y + dy))
}

/** A polyline through [samples] + 1 points of a curve, the parameter running 0..1. */
internal fun buildSampledCurvePath(samples: Int, pointAt: (Double) -> Offset): Path =
    Path().apply {
        for (i in 0..samples) {
            val p = pointAt(i.toDouble() / samples)
            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
        }
    }

/** The closed outline of the curved quad: top, right, bottom and left edges, clockwise. */
internal fun buildOuterQuadPath(alignment: StickerAlignment, imageRect: Rect): Path {
    val edges = listOf<(Double) -> NormPoint>(
        { s -> alignment.pointAt(s, 0.0) },
        { t -> alignment.pointAt(1.0, t) },
        { s -> alignment.pointAt(1.0 - s, 1.0) },
        { t -> alignment.pointAt(0.0, 1.0 - t) },
    )
    // One continuous polyline, so the outline fills and masks as a single shape.
    return buildSampledCurvePath(4 * 28) { u ->
        val edge = (u * 4).toInt().coerceAtMost(3)
        normToView(edges[edge](u * 4 - edge), imageRect)
    }.apply { close() }
}

/** Crops the quad's bounding box out of [bitmap] without unwarping and encodes it as JPEG. */
internal fun cropAndCompressJpeg(bitmap: Bitmap, alignment: StickerAlignment): ByteArray? = runCatching {
    val box = alignment.boundingBox()
    val left = (box.left * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 1)
    val top = (box.top * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 1)
    val right = (box.right * bitmap.width).roundToInt().coerceIn(left + 1, bitmap.width)
    val bottom = (box.bottom * bitmap.height).roundToInt().coerceIn(top + 1, bitmap.height)
    val cropped = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    try {
        ByteArrayOutputStream().use { out ->
            cropped.compress(Bitmap.CompressFormat.JPEG, 92, out)
            out.toByteArray().takeIf { it.isNotEmpty() }
        }
    } finally {
        if (cropped != bitmap && !cropped.isRecycled) cropped.recycle()
    }
}.getOrNull()
