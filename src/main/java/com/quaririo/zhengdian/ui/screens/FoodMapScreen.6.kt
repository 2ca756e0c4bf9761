package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.CityCluster
import com.quaririo.zhengdian.data.map.CityCoordinate
import com.quaririo.zhengdian.data.map.CityFlyTarget
import com.quaririo.zhengdian.data.map.ShikeMapContract
import com.quaririo.zhengdian.data.map.ShikeMapStyleLoader
import com.quaririo.zhengdian.data.map.cityGeometry
import com.quaririo.zhengdian.data.map.computeCityFlyTarget
import com.quaririo.zhengdian.ui.theme.shikeAngle
import java.io.File
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

private fun buildSpreadWgs84Pins(
    entries: List<EntryWithPhotos>,
    pinContract: ShikeMapContract.PinContract,
    resolvePhoto: (String?) -> File?,
): List<LocatedPin> {
    val withCoord = entries.mapNotNull { e ->
        val lat = e.entry.latitude ?: return@mapNotNull null
        val lon = e.entry.longitude ?: return@mapNotNull null
        e to (lat to lon)
    }
    if (withCoord.isEmpty()) return emptyList()
    val wgs84 = withCoord.map { it.second }
    // The spread result is read back by index, so it must keep the same length and order as
    // withCoord.
    val spread = ShikeMapStyleLoader.spreadSameCoordinateWgs84(wgs84, pinContract.spreadSameCoordinate)
    val maxAngle = pinContract.maxAngleDegrees.toFloat().coerceAtLeast(0f)
    return withCoord.mapIndexed { index, (e, _) ->
        val (lat, lon) = spread[index]
        val cover = e.coverPhoto
        val photo = resolvePhoto(cover?.fileName)
            ?.takeIf { it.isFile && it.length() > 0L }
        LocatedPin(
            e,
            LatLng(lat, lon),
            photo?.absolutePath,
            photo?.lastModified() ?: 0L,
            shikeAngle(e.entry.id.hashCode()).coerceIn(-maxAngle, maxAngle),
        )
    }
}

private fun MapLibreMap.fitMapToPins(
    pins: List<LocatedPin>,
    animate: Boolean,
    density: Float,
    onSettled: () -> Unit = {},
) {
    if (pins.isEmpty()) return
    val update = when {
        pins.size == 1 -> CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(pins.first().latLng)
                .zoom(15.0)
                .build(),
        )

        else -> {
            val coords = pins.map { CityCoordinate(it.latLng.latitude, it.latLng.longitude) }
            val geometry = cityGeometry(coords)
                ?: throw IllegalArgumentException("Required value was null.")
            // When both spans are under 0.0005° the pins are treated as one spot at zoom 15,
            // because fitting near-zero bounds would zoom in too far.
            if (
                geometry.north - geometry.south < 0.0005 &&
                geometry.longitudeSpan < 0.0005
            ) {
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(LatLng(geometry.center.lat, geometry.center.lon))
                        .zoom(15.0)
                        .build(),
                )
            } else {
                // East is taken as west plus longitudeSpan rather than a raw longitude, so a set
                // crossing the antimeridian keeps east after west. East may then exceed 180.
                val bounds = LatLngBounds.from(
                    geometry.north,
                    geometry.west + geometry.longitudeSpan,
                    geometry.south,
                    geometry.west,
                )
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    (56f * density).roundToInt(),
                    (112f * density).roundToInt(),
                    (56f * density).roundToInt(),
                    (176f * density).roundToInt(),
                )
            }
        }
    }
    if (animate) {
        animateCamera(update, 450, cameraSettledCallback(onSettled))
    } else {
        moveCamera(update)
        // moveCamera jumps at once, so the camera has settled by this point.
        onSettled()
    }
}

private fun cameraSettledCallback(onSettled: () -> Unit): MapLibreMap.CancelableCallback =
    object : MapLibreMap.CancelableCallback {
        // Cancel also counts as settled, so the caller gets notified once whether the animation
        // finishes or is interrupted.
        override fun onCancel() = onSettled()
        override fun onFinish() = onSettled()
    }

private fun MapLibreMap.flyToCityCluster(
    cluster: CityCluster,
    density: Float,
    onSettled: () -> Unit,
) {
    when (val target = computeCityFlyTarget(cluster)) {
        is CityFlyTarget.CenterZoom ->
            animateCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(target.lat, target.lon), target.zoom),
                450,
                cameraSettledCallback(onSettled),
            )

        is CityFlyTarget.Bounds -> {
            // 跨越反经线时东边界加 360°，保证东边界在西边界之后
            val east = if (target.east < target.west) target.east + 360.0 else target.east
            val bounds = LatLngBounds.from(target.north, east, target.south, target.west)
            val padH = (64f * density).roundToInt()
            val padTop = (112f * density).roundToInt()
            val padBottom = (176f * density).roundToInt()
            val fittedPosition = getCameraForLatLngBounds(
                bounds,
                intArrayOf(padH, padTop, padH, padBottom),
            )
            if (fittedPosition != null) {
                val center = fittedPosition.target ?: LatLng(target.centerLat, target.centerLon)
                // The fitted zoom is never allowed below the cluster's minZoom.
                val zoom = fittedPosition.zoom.coerceAtLeast(target.minZoom)
                animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(center)
                            .zoom(zoom)
                            .build(),
                    ),
                    450,
                    cameraSettledCallback(onSettled),
                )
            } else {
                // If no camera can be computed up front, the view fits the bounds first. A 250 ms
                // second move then lifts the zoom to minZoom if the fit came out too wide.
                animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, padH, padTop, padH, padBottom),
                    450,
                    cameraSettledCallback {
                        val z = cameraPosition.zoom
                        if (z < target.minZoom) {
                            animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(target.centerLat, target.centerLon),
                                    target.minZoom,
                                ),
                                250,
                                cameraSettledCallback(onSettled),
                            )
                        } else {
                            onSettled()
                        }
                    },
                )
            }
        }
    }
}

private fun createCityPillBitmap(
    label: String,
    density: Float,
    bgColor: Int,
    borderColor: Int,
    dotColor: Int,
    textColor: Int,
    shadowColor: Int,
): Bitmap {
    // Scale is floored at 1, so the pill is never drawn smaller than its dp sizes.
    val scale = density.coerceAtLeast(1f)
    val dotSize = 8f * scale
    val paddingStart = 10f * scale
    val paddingEnd = 12f * scale
    val gap = 6f * scale
    val paddingV = 6.5f * scale
    val border = 1f * scale
    val shadowSpread = 5f * scale
    val shadowDy = 2f * scale
    val shadowPad = ceil(shadowSpread + shadowDy)
    // 阴影向上溢出须留边
    val shadowTopPad = border + (shadowSpread - shadowDy).coerceAtLeast(shadowDy)
    // The bottom pad allows twice the offset, e.g. ceil(10 + 4 + 4) = 18 px at scale 2.
    val shadowBottomPad = ceil(shadowSpread + shadowDy + shadowDy)
    val contentTop = ceil(shadowTopPad)
    val dotRadius = dotSize * 0.5f

    val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = textColor
        textSize = 13f * scale
        typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.SANS_SERIF, 600, false)
        } else {
            @Suppress("DEPRECATION")
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
    }
    val textWidth = textPaint.measureText(label)
    val textMetrics = textPaint.fontMetrics
    val textHeight = textMetrics.descent - textMetrics.ascent
    // The pill is at least 28 dp tall even when the text is short.
    val contentHeight = maxOf(
        textHeight + paddingV * 2f,
        maxOf(paddingV * 2f + dotSize, 28f * scale),
    )
    val contentWidth = paddingStart + dotSize + gap + textWidth + paddingEnd

    val bitmapWidth = ceil(contentWidth + shadowPad * 2f).toInt().coerceAtLeast(1)
    val bitmapHeight = ceil(contentTop + contentHeight + shadowBottomPad).toInt().coerceAtLeast(1)
    // createBitmap throws on zero sizes, hence the floor of 1.
    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888).apply {
        // The bitmap density is set to match the scale (scale 3 gives 480), so it displays at its
        // dp size.
        this.density = (scale * android.util.DisplayMetrics.DENSITY_DEFAULT)
            .roundToInt()
            .coerceAtLeast(android.util.DisplayMetrics.DENSITY_LOW)
    }
    val canvas = Canvas(bitmap)

    val cardRect = RectF(shadowPad, contentTop, shadowPad + contentWidth, contentTop + contentHeight)
    val radius = cardRect.height() * 0.5f

    val fillPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.FILL
        color = bgColor
        setShadowLayer(shadowSpread, 0f, shadowDy, shadowColor)
    }
    canvas.drawRoundRect(cardRect, radius, radius, fillPaint)

    // A stroke is centred on its path, so the rect is inset by half the width to keep the border
    // inside the card.
    val inset = border * 0.5f
    val strokeRect = RectF(
        cardRect.left + inset,
        cardRect.top + inset,
        cardRect.right - inset,
        cardRect.bottom - inset,
    )
    val strokePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = border
        color = borderColor
    }
    canvas.drawRoundRect(strokeRect, strokeRect.height() * 0.5f, strokeRect.height() * 0.5f, strokePaint)

    val dotPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.FILL
        color = dotColor
    }
    val dotCx = cardRect.left + paddingStart + dotRadius
    val dotCy = cardRect.centerY()
    canvas.drawCircle(dotCx, dotCy, dotRadius, dotPaint)

    val textX = cardRect.left + paddingStart + dotSize + gap
    // Ascent is negative, so this puts the text's vertical middle on the card's centre line.
    val baseline = cardRect.centerY() - (textMetrics.ascent + textMetrics.descent) * 0.5f
    canvas.drawText(label, textX, baseline, textPaint)

    return bitmap
}
