/*
 * Converts coordinates between WGS84 and GCJ-02 and maps GCJ-02 positions onto Web Mercator XYZ
 * tiles and pixels. Both datum conversions first check `isInChinaMainland`, which accepts a point
 * inside any include rectangle and outside every exclude rectangle. Points outside that area pass
 * through unchanged. Both directions build on the shared offset from `computeGcjDelta`.
 * `latLonToWebMercator` gives world-pixel, tile and in-tile pixel positions, and
 * `computeSnapshotGrid` uses them to work out which tiles to stitch and where to crop so an image
 * of a given size is centred on the point.
 */
package com.quaririo.zhengdian.data.map

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object CoordTransform {

    private const val KRASOVSKY_A = 6378245.0
    private const val KRASOVSKY_EE = 0.00669342162296594323

    /** XYZ 瓦片单边像素 */
    const val DEFAULT_TILE_SIZE_PX: Int = 256

    /** Web Mercator 可视纬度上限 */
    private const val MAX_MERCATOR_LAT = 85.05112878

    /**
     * 中国大陆粗略边界框, 用于判断是否进入 WGS84 -> GCJ-02 转换逻辑.
     */
    private val chinaMainlandIncludeRects = listOf(
        GeoRect(79.4462, 42.8899, 96.3300, 49.2204), // 新疆北部
        GeoRect(109.6872, 39.3742, 135.0900, 54.1415), // 东北地区
        GeoRect(73.1246, 29.5297, 124.143255, 42.8899), // 华北-华中
        GeoRect(82.9684, 26.7186, 97.0352, 29.5297), // 西藏南部
        GeoRect(97.0253, 20.414096, 124.367395, 29.5297), // 西南/华南沿海
        GeoRect(107.975793, 17.871542, 111.744104, 20.414096) // 海南岛
    )

    /**
     * 明确排除的非大陆或非GCJ-02适用区域.
     */
    private val chinaMainlandExcludeRects = listOf(
        GeoRect(119.921265, 21.552197, 122.497559, 25.398623), // 台湾
        GeoRect(125.2, 39.3742, 135.0900, 40.2), // 朝鲜边界附近
        GeoRect(121.8, 24.0, 124.367395, 27.5) // 台湾以东海域
    )

    /**
     * Rejects null, NaN and infinite values, then requires both values to lie in closed ranges, so
     * exactly ±90 and ±180 are valid.
     */
    fun isValidCoordinate(lat: Double?, lon: Double?): Boolean {
        if (lat == null || lon == null) return false
        if (!lat.isFinite() || !lon.isFinite()) return false
        return lat in -90.0..90.0 && lon in -180.0..180.0
    }

    /**
     * The include test runs before the exclude test, so a point in an exclude rectangle is
     * rejected even when an include rectangle also covers it. Rectangle edges count as inside.
     */
    fun isInChinaMainland(lat: Double, lon: Double): Boolean {
        if (!isValidCoordinate(lat, lon)) return false
        val included = chinaMainlandIncludeRects.any { it.contains(lat, lon) }
        if (!included) return false
        return chinaMainlandExcludeRects.none { it.contains(lat, lon) }
    }

    /**
     * GPS WGS84 -> GCJ-02
     * @param lat WGS84 纬度
     * @param lon WGS84 经度
     * @return Pair(GCJ-02 lat, GCJ-02 lon); 大陆范围外直接返回原值
     */
    fun wgs84ToGcj02(lat: Double, lon: Double): Pair<Double, Double> {
        // For a point outside the area, the input comes back unchanged, so callers can apply this
        // to any valid coordinate.
        if (!isInChinaMainland(lat, lon)) return lat to lon
        val (dLat, dLon) = computeGcjDelta(lat, lon)
        return (lat + dLat) to (lon + dLon)
    }

    /**
     * GCJ-02 -> WGS84
     * 使用迭代逼近法求逆, 最多迭代 10 次.
     */
    fun gcj02ToWgs84(lat: Double, lon: Double): Pair<Double, Double> {
        // The area test runs on the GCJ-02 input. The WGS84 result it leads to is not checked
        // again.
        if (!isInChinaMainland(lat, lon)) return lat to lon
        var currentLat = lat
        var currentLon = lon
        val target = lat to lon

        // Fixed-point iteration that starts from the GCJ-02 point as its guess. Each pass runs the
        // forward transform, measures how far the result lands from the target, and shifts the
        // guess back by that error. The loop stops early once both errors fall below 1e-9 degrees.
        // Otherwise it returns the tenth guess.
        repeat(10) {
            val (dLat, dLon) = computeGcjDelta(currentLat, currentLon)
            val nextLat = currentLat + dLat
            val nextLon = currentLon + dLon
            val errorLat = nextLat - target.first
            val errorLon = nextLon - target.second
            currentLat -= errorLat
            currentLon -= errorLon
            if (abs(errorLat) < 1e-9 && abs(errorLon) < 1e-9) {
                return currentLat to currentLon
            }
        }
        return currentLat to currentLon
    }

    /**
     * Returns the offset to add as a (latitude, longitude) pair in degrees. The polynomials take
     * their inputs relative to longitude 105 and latitude 35. Their outputs are then scaled using
     * the sine and cosine of the latitude and the two `KRASOVSKY` constants.
     */
    private fun computeGcjDelta(lat: Double, lon: Double): Pair<Double, Double> {
        val x = lon - 105.0
        val y = lat - 35.0

        val transformedLat = transformLat(x, y)
        val transformedLon = transformLon(x, y)
        val radLat = lat / 180.0 * PI
        val magic = sin(radLat)
        val magic2 = 1 - KRASOVSKY_EE * magic * magic
        val sqrtMagic = sqrt(magic2)

        val dLat = (transformedLat * 180.0) /
            ((KRASOVSKY_A * (1 - KRASOVSKY_EE)) / (magic2 * sqrtMagic) * PI)
        val dLon = (transformedLon * 180.0) /
            (KRASOVSKY_A / sqrtMagic * cos(radLat) * PI)
        return dLat to dLon
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLon(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }

    /**
     * `tileX` and `tileY` give the tile that holds the point. `pixelX` and `pixelY` give the
     * offset inside that tile, from 0 up to `tileSizePx`, and the world values give the offset
     * from the map's top-left corner.
     */
    data class WebMercatorPoint(
        val tileX: Int,
        val tileY: Int,
        val pixelX: Double,
        val pixelY: Double,
        /** 世界像素坐标（可用于拼接截图时计算左上角） */
        val worldPixelX: Double,
        val worldPixelY: Double,
        val zoom: Int,
        val tileSizePx: Int
    )

    /**
     * GCJ-02 经纬度 -> Web Mercator 瓦片与像素坐标
     * @param lat GCJ-02 纬度
     * @param lon GCJ-02 经度
     * @param zoom XYZ zoom
     */
    fun latLonToWebMercator(
        lat: Double,
        lon: Double,
        zoom: Int,
        tileSizePx: Int = DEFAULT_TILE_SIZE_PX
    ): WebMercatorPoint {
        /**
         * `zoom` is limited to 0..22, so `1 shl z` stays within Int. A tile size below 1 becomes
         * 1, and latitude is clamped because the projection grows without bound towards the poles.
         */
        val z = zoom.coerceIn(0, 22)
        val tileSize = tileSizePx.coerceAtLeast(1)
        val clampedLat = lat.coerceIn(-MAX_MERCATOR_LAT, MAX_MERCATOR_LAT)
        val numTiles = 2.0.pow(z.toDouble())
        val maxTileIndex = (1 shl z) - 1

        /**
         * Wraps longitude into [-180, 180), so 190 becomes -170 and 180 becomes -180. As a result
         * `worldPixelX` stays below `numTiles`.
         */
        val normalizedLon = (lon + 180.0).mod(360.0) - 180.0
        /**
         * These two values are measured in tiles until they are scaled. For example, lat 0, lon 0
         * at zoom 1 gives 1.0 and 1.0, and with 256 px tiles that becomes world pixel (256, 256),
         * tile (1, 1) and in-tile pixel (0, 0).
         */
        val worldPixelX = ((normalizedLon + 180.0) / 360.0) * numTiles
        val latRad = Math.toRadians(clampedLat)
        val worldPixelY = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * numTiles

        val scaledX = worldPixelX * tileSize
        val scaledY = worldPixelY * tileSize
        val tileX = floor(worldPixelX).toInt().coerceIn(0, maxTileIndex)
        val tileY = floor(worldPixelY).toInt().coerceIn(0, maxTileIndex)

        return WebMercatorPoint(
            tileX = tileX,
            tileY = tileY,
            pixelX = scaledX - tileX * tileSize,
            pixelY = scaledY - tileY * tileSize,
            worldPixelX = scaledX,
            worldPixelY = scaledY,
            zoom = z,
            tileSizePx = tileSize
        )
    }

    /**
     * 根据中心点坐标和目标截图尺寸，计算需要拼接的瓦片网格。
     */
    data class SnapshotTileGrid(
        val zoom: Int,
        val centerTileX: Int,
        val centerTileY: Int,
        val startTileX: Int,
        val startTileY: Int,
        val cols: Int,
        val rows: Int,
        /** 裁剪矩形左边距（相对于拼接后的大图） */
        val cropLeftPx: Double,
        val cropTopPx: Double,
        /** 目标输出尺寸 */
        val targetWidthPx: Int,
        val targetHeightPx: Int,
        val tileSizePx: Int
    ) {
        /** 当前 zoom 下每个轴上的瓦片数量 */
        fun getNumTilesPerAxis(): Int = 1 shl zoom
        /**
         * `startTileX` may be negative or past the last column, and `floorMod` wraps it around.
         * For example, at zoom 1 a start of -1 with col 0 maps to tile 1.
         */
        fun wrappedTileX(col: Int): Int = Math.floorMod(startTileX + col, getNumTilesPerAxis())
        /**
         * Rows are not wrapped. A row above or below the map gives null, so the caller can leave
         * that area blank.
         */
        fun tileYOrNull(row: Int): Int? {
            val y = startTileY + row
            return if (y < 0 || y >= getNumTilesPerAxis()) null else y
        }
    }

    fun computeSnapshotGrid(
        lat: Double,
        lon: Double,
        zoom: Int,
        targetWidthPx: Int,
        targetHeightPx: Int,
        tileSizePx: Int = DEFAULT_TILE_SIZE_PX
    ): SnapshotTileGrid {
        val width = targetWidthPx.coerceAtLeast(1)
        val height = targetHeightPx.coerceAtLeast(1)
        val point = latLonToWebMercator(lat, lon, zoom, tileSizePx)

        val centerPixelX = point.worldPixelX
        val centerPixelY = point.worldPixelY
        val halfW = width / 2.0
        val halfH = height / 2.0

        val left = centerPixelX - halfW
        val right = centerPixelX + halfW
        val top = centerPixelY - halfH
        val bottom = centerPixelY + halfH

        // Example: world centre (256, 256), 300×200 target, 256 px tiles. That gives left 106,
        // right 406, top 156 and bottom 356, which leads to tiles 0..1 on both axes, 2 columns and
        // 2 rows, and a crop offset of (106, 156).
        val startTileX = floor(left / point.tileSizePx).toInt()
        // The 1e-6 step-back stops a right or bottom edge that lands exactly on a tile boundary
        // from pulling in an extra column or row. For example, right = 512 stays in tile 1 instead
        // of tile 2.
        val endTileX = floor((right - 1e-6) / point.tileSizePx).toInt()
        val startTileY = floor(top / point.tileSizePx).toInt()
        val endTileY = floor((bottom - 1e-6) / point.tileSizePx).toInt()

        val cols = (endTileX - startTileX + 1).coerceAtLeast(1)
        val rows = (endTileY - startTileY + 1).coerceAtLeast(1)

        // The offset from the stitched image's top-left corner to the start of the target window.
        // It always lies in [0, tileSizePx).
        val cropLeft = left - startTileX * point.tileSizePx
        val cropTop = top - startTileY * point.tileSizePx

        return SnapshotTileGrid(
            zoom = point.zoom,
            centerTileX = point.tileX,
            centerTileY = point.tileY,
            startTileX = startTileX,
            startTileY = startTileY,
            cols = cols,
            rows = rows,
            cropLeftPx = cropLeft,
            cropTopPx = cropTop,
            targetWidthPx = width,
            targetHeightPx = height,
            tileSizePx = point.tileSizePx
        )
    }

    /**
     * The constructor takes longitude first, but `contains` takes latitude first. Both range
     * checks are closed, so boundary points match.
     */
    private data class GeoRect(
        val minLon: Double,
        val minLat: Double,
        val maxLon: Double,
        val maxLat: Double
    ) {
        fun contains(lat: Double, lon: Double): Boolean =
            lon in minLon..maxLon && lat in minLat..maxLat
    }
}
