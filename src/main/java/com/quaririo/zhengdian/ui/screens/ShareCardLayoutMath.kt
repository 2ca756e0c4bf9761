/*
 * Pure layout and selection math for a share card built from an entry's photos, with no state of
 * its own. createInitialSelection picks the starting layout and ids, and resolveActivePhotos and
 * toggleCollageSelection turn those ids into the photos to draw. The geometry helpers size the
 * card's parts: sticker, ticket notch, receipt teeth, grid height and cells, and total card
 * height. Each function depends only on its arguments and returns a new value, so they can be
 * called in any order.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ShareCardLayoutMath {
    /**
     * Bounds for the width/height ratio in fitCupStickerSize, so very tall or very wide source
     * images cannot produce a sliver sticker.
     */
    private const val STICKER_MIN_ASPECT = 0.48f
    private const val STICKER_MAX_ASPECT = 1.6f

    data class InitialSelection(
        val layout: ShareCardLayout,
        val selectedSingleId: String?,
        val selectedCollageIds: Set<String>,
    )

    data class CarouselFocusMetrics(
        val focusDistance: Float,
        val scale: Float,
        val alpha: Float,
    )

    data class ReceiptZigZagSpec(
        val toothCount: Int,
        val stepWidth: Float,
        val clampedToothHeight: Float,
    )

    /**
     * Cell rectangle with its origin at the grid's top-left. trailingExtra is nonzero only on the
     * last cell of the third row when there are more than nine photos.
     */
    data class GridCellSpec(
        val photoIndex: Int,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val trailingExtra: Int = 0,
    ) {
        val width: Float get() = right - left
        val height: Float get() = bottom - top
    }

    fun createInitialSelection(
        entry: EntryWithPhotos,
        initialPage: Int,
    ): InitialSelection {
        val sortedPhotos = entry.sortedPhotos
        // initialPage is clamped into range, so page 5 with three photos selects index 2. With no
        // photos, getOrNull(0) yields null.
        val initialSelectedId = sortedPhotos
            .getOrNull(if (sortedPhotos.isEmpty()) 0 else initialPage.coerceIn(0, sortedPhotos.lastIndex))
            ?.id
        val visiblePhotos = entry.visiblePhotos
        val defaultCollageIds = buildSet {
            // With two or more visible photos the collage starts from those, otherwise from all
            // sorted photos. The single-selection id is then added so it is also in the collage
            // set.
            val preview = if (visiblePhotos.size > 1) visiblePhotos else sortedPhotos
            preview.forEach { add(it.id) }
            initialSelectedId?.let(::add)
        }
        // One photo or none always gives SINGLE. Otherwise the entry's stored display style
        // decides between STACK and GRID.
        val initialLayout =
            when {
                sortedPhotos.size <= 1 -> ShareCardLayout.SINGLE
                EntryDisplayStyle.fromRaw(entry.entry.displayStyle) == EntryDisplayStyle.STACK -> ShareCardLayout.STACK
                else -> ShareCardLayout.GRID
            }
        return InitialSelection(
            layout = initialLayout,
            selectedSingleId = initialSelectedId,
            selectedCollageIds = defaultCollageIds,
        )
    }

    fun resolveActivePhotos(
        allPhotos: List<PhotoEntity>,
        layout: ShareCardLayout,
        selectedSingleId: String?,
        selectedCollageIds: Set<String>,
    ): List<PhotoEntity> {
        // For a non-empty list the result is never empty: a missing single id, or a collage
        // selection matching nothing, falls back to the first photo. Photos keep allPhotos order,
        // not set order.
        if (allPhotos.isEmpty()) return emptyList()
        return if (allPhotos.size == 1 || layout == ShareCardLayout.SINGLE) {
            listOf(allPhotos.firstOrNull { it.id == selectedSingleId } ?: allPhotos.first())
        } else {
            val selectedPhotos = allPhotos.filter { it.id in selectedCollageIds }
            if (selectedPhotos.isEmpty()) listOf(allPhotos.first()) else selectedPhotos
        }
    }

    fun toggleCollageSelection(
        currentIds: Set<String>,
        photoId: String,
    ): Set<String> =
        if (photoId in currentIds) {
            // Removing the only remaining id is refused, so the collage selection cannot become
            // empty.
            if (currentIds.size > 1) currentIds - photoId else currentIds
        } else {
            currentIds + photoId
        }

    fun resolveEffectiveQrMode(
        preferred: ShareQrMode,
        hasLocation: Boolean,
    ): ShareQrMode =
        when (preferred) {
            // A location QR degrades to the app QR when there is no location; other modes pass
            // through unchanged.
            ShareQrMode.LOCATION -> if (hasLocation) ShareQrMode.LOCATION else ShareQrMode.APP
            ShareQrMode.APP -> ShareQrMode.APP
            ShareQrMode.NONE -> ShareQrMode.NONE
        }

    fun fitCupStickerSize(
        rawWidth: Int,
        rawHeight: Int,
        maxWidth: Float,
        maxHeight: Float,
    ): Pair<Float, Float> {
        // Non-positive dimensions use a fixed fallback ratio. Either ratio is then clamped to the
        // sticker bounds.
        val aspect =
            if (rawWidth <= 0 || rawHeight <= 0) {
                0.842105263f
            } else {
                rawWidth.toFloat() / rawHeight.toFloat()
            }.coerceIn(STICKER_MIN_ASPECT, STICKER_MAX_ASPECT)
        // Despite the name this is the width needed at full height. With a 100x100 box and aspect
        // 1.6 it is 160, which is too wide, so the result is 100 x 62.5; at aspect 0.5 it is 50 x
        // 100.
        val fittedHeightByHeight = maxHeight * aspect
        return if (fittedHeightByHeight <= maxWidth) {
            fittedHeightByHeight to maxHeight
        } else {
            maxWidth to (maxWidth / aspect)
        }
    }

    fun computeTicketNotchCenterY(
        rectTop: Float,
        rectBottom: Float,
        desiredNotchY: Float,
        cornerRadius: Float = 16f,
        notchRadius: Float = 7.5f,
    ): Float {
        // The notch keeps clear of the rounded corner plus a 2-point gap. For a rect from 0 to 100
        // the centre may range over 25.5..74.5, and a rect shorter than 51 falls back to its
        // midpoint.
        val minNotchCenterY = rectTop + cornerRadius + notchRadius + 2f
        val maxNotchCenterY = rectBottom - cornerRadius - notchRadius - 2f
        return if (minNotchCenterY <= maxNotchCenterY) {
            desiredNotchY.coerceIn(minNotchCenterY, maxNotchCenterY)
        } else {
            (rectTop + rectBottom) * 0.5f
        }
    }

    fun computeReceiptZigZagSpecs(
        width: Float,
        height: Float,
        toothWidth: Float = 4.5f,
        toothHeight: Float = 1.5f,
    ): ReceiptZigZagSpec {
        val safeWidth = width.coerceAtLeast(1f)
        val safeHeight = height.coerceAtLeast(1f)
        // Rounding makes the teeth fill the width exactly. At width 100 with teeth of 4.5, 22.2
        // rounds to 22 teeth of about 4.545 each, and tooth height is capped at a quarter of the
        // height.
        val toothCount = max(1, (safeWidth / toothWidth.coerceAtLeast(0.5f)).roundToInt())
        val clampedToothHeight = min(toothHeight.coerceAtLeast(0f), safeHeight * 0.25f)
        val stepWidth = safeWidth / toothCount
        return ReceiptZigZagSpec(
            toothCount = toothCount,
            stepWidth = stepWidth,
            clampedToothHeight = clampedToothHeight,
        )
    }

    fun usesPosterSpotlightStage(
        photoCount: Int,
        isMultiCollageActive: Boolean,
        isFirstCutout: Boolean,
        layout: ShareCardLayout,
        allCutouts: Boolean,
    ): Boolean =
        when {
            // An empty card uses the spotlight stage. A single-photo card uses it only for a
            // cutout, and a collage only when stacked and made entirely of cutouts.
            photoCount == 0 -> true
            !isMultiCollageActive -> isFirstCutout
            else -> layout == ShareCardLayout.STACK && allCutouts
        }

    fun computeCarouselFocusMetrics(pageOffset: Float): CarouselFocusMetrics {
        // Offsets beyond one page clamp to 1. An offset of 0.5 gives scale 0.955 and alpha 0.81,
        // and the floor is 0.91 and 0.62.
        val focusDistance = abs(pageOffset).coerceIn(0f, 1f)
        return CarouselFocusMetrics(
            focusDistance = focusDistance,
            scale = 1f - 0.09f * focusDistance,
            alpha = 1f - 0.38f * focusDistance,
        )
    }

    fun computeGridHeight(
        aspectRatios: List<Float>,
        width: Float,
    ): Float {
        val height =
            when (aspectRatios.size) {
                2 -> {
                    // Two wide photos, averaging 1.5 for example, get a height of 1.04 times the
                    // width. Because that is taller than the width, computeGridCells stacks them
                    // in rows rather than columns.
                    val avgAspect = aspectRatios.sum() / 2f
                    if (avgAspect > 1.25f) width * 1.04f else width * 0.86f
                }
                3 -> width * 0.93f
                5 -> width * 0.98f
                6 -> width * 0.80f
                7, 8 -> width * 1.05f
                else -> return width
            }
        return height.roundToInt().toFloat()
    }

    fun computeGridCells(
        count: Int,
        width: Float,
        height: Float,
        spacing: Float = 2.5f,
    ): List<GridCellSpec> {
        if (count <= 0) return emptyList()

        val cells = mutableListOf<GridCellSpec>()

        // Splits the full width into equal columns with spacing between them. For three columns at
        // width 100 and spacing 2.5, each is about 31.67 wide, starting at 0, 34.17 and 68.33.
        fun addRow(
            range: IntRange,
            top: Float,
            rowHeight: Float,
            trailingExtra: Int = 0,
        ) {
            val photoIndices = range.toList()
            val columnCount = photoIndices.size.coerceAtLeast(1)
            val columnWidth = (width - spacing * (columnCount - 1)) / columnCount
            photoIndices.forEachIndexed { columnIndex, photoIndex ->
                val left = columnIndex * (columnWidth + spacing)
                cells +=
                    GridCellSpec(
                        photoIndex = photoIndex,
                        left = left,
                        top = top,
                        right = left + columnWidth,
                        bottom = top + rowHeight,
                        trailingExtra = if (columnIndex == photoIndices.lastIndex) trailingExtra else 0,
                    )
            }
        }

        when (count) {
            1 -> cells += GridCellSpec(0, 0f, 0f, width, height)
            2 ->
                if (height > width) {
                    val rowHeight = (height - spacing) / 2f
                    cells += GridCellSpec(0, 0f, 0f, width, rowHeight)
                    cells += GridCellSpec(1, 0f, rowHeight + spacing, width, height)
                } else {
                    val columnWidth = (width - spacing) / 2f
                    cells += GridCellSpec(0, 0f, 0f, columnWidth, height)
                    cells += GridCellSpec(1, columnWidth + spacing, 0f, width, height)
                }
            3 -> {
                // A large left cell takes 58% of the usable width, with two half-height cells
                // stacked on its right.
                val mainWidth = (width - spacing) * 0.58f
                val sideHeight = (height - spacing) / 2f
                cells += GridCellSpec(0, 0f, 0f, mainWidth, height)
                cells += GridCellSpec(1, mainWidth + spacing, 0f, width, sideHeight)
                cells += GridCellSpec(2, mainWidth + spacing, sideHeight + spacing, width, height)
            }
            4 -> {
                val columnWidth = (width - spacing) / 2f
                val rowHeight = (height - spacing) / 2f
                cells += GridCellSpec(0, 0f, 0f, columnWidth, rowHeight)
                cells += GridCellSpec(1, columnWidth + spacing, 0f, width, rowHeight)
                cells += GridCellSpec(2, 0f, rowHeight + spacing, columnWidth, height)
                cells += GridCellSpec(3, columnWidth + spacing, rowHeight + spacing, width, height)
            }
            5 -> {
                val availableHeight = height - spacing
                // The two-photo top row gets 54% of the height left after the gap, and the
                // three-photo bottom row gets the rest.
                val topHeight = availableHeight * 0.54f
                addRow(0..1, 0f, topHeight)
                addRow(2..4, topHeight + spacing, availableHeight - topHeight)
            }
            6 -> {
                val rowHeight = (height - spacing) / 2f
                addRow(0..2, 0f, rowHeight)
                addRow(3..5, rowHeight + spacing, rowHeight)
            }
            7 -> {
                val rowHeight = (height - spacing * 2f) / 3f
                addRow(0..1, 0f, rowHeight)
                addRow(2..3, rowHeight + spacing, rowHeight)
                addRow(4..6, rowHeight * 2f + spacing * 2f, rowHeight)
            }
            8 -> {
                val rowHeight = (height - spacing * 2f) / 3f
                addRow(0..2, 0f, rowHeight)
                addRow(3..4, rowHeight + spacing, rowHeight)
                addRow(5..7, rowHeight * 2f + spacing * 2f, rowHeight)
            }
            else -> {
                val rowHeight = (height - spacing * 2f) / 3f
                // Only the first nine photos get cells. With twelve photos, the cell for index 8
                // carries trailingExtra 3.
                val extra = (count - 9).coerceAtLeast(0)
                addRow(0..2, 0f, rowHeight)
                addRow(3..5, rowHeight + spacing, rowHeight)
                addRow(6..8, rowHeight * 2f + spacing * 2f, rowHeight, extra)
            }
        }

        return cells
    }

    fun computeStackExtraCount(
        normalCount: Int,
        cutoutCount: Int,
    ): Int =
        if (normalCount > 0 && cutoutCount > 0) {
            (normalCount - 2).coerceAtLeast(0) + (cutoutCount - 3).coerceAtLeast(0)
        } else if (normalCount == 0) {
            (cutoutCount - 4).coerceAtLeast(0)
        } else {
            (normalCount - 4).coerceAtLeast(0)
        }

    fun formatCoordinateStamp(
        latitude: Double?,
        longitude: Double?,
    ): String? {
        if (latitude == null || longitude == null) return null
        val latSuffix = if (latitude >= 0) "N" else "S"
        val lngSuffix = if (longitude >= 0) "E" else "W"
        // Locale.US keeps a dot as the decimal separator. Zero counts as N or E, so 12.5 and
        // -45.25 give "12.5000°N · 45.2500°W".
        return String.format(
            Locale.US,
            "%.4f°%s · %.4f°%s",
            abs(latitude),
            latSuffix,
            abs(longitude),
            lngSuffix,
        )
    }

    /**
     * Null or blank parts are dropped, so both missing gives an empty string, which
     * hasShareableLocation treats as no place.
     */
    fun buildPlaceLine(
        store: String?,
        city: String?,
    ): String =
        listOfNotNull(
            store?.trim()?.takeIf { it.isNotEmpty() },
            city?.trim()?.takeIf { it.isNotEmpty() },
        ).joinToString(" · ")

    fun hasShareableLocation(
        placeLine: String,
        locationQrUrl: String?,
    ): Boolean = placeLine.isNotEmpty() || !locationQrUrl.isNullOrBlank()

    fun computeCardHeightPt(
        photoSectionHeight: Float,
        titleHeight: Float,
        dateHeight: Float,
        placeHeight: Float,
        hasLocationQr: Boolean,
        topPad: Float = 34f,
        bottomPad: Float = 22f,
        sectionGap: Float = 18f,
        footerHeight: Float = 24f,
        qrTopGap: Float = 12f,
        qrCardSize: Float = 100f,
    ): Float {
        // The title is followed by an 8-point gap, and the place line adds its own 8-point gap
        // only when its height is positive.
        val textHeight = titleHeight + 8f + dateHeight + if (placeHeight > 0f) placeHeight + 8f else 0f
        val qrHeight = if (hasLocationQr) qrTopGap + qrCardSize else 0f
        // The text and QR block sits between two section gaps. With defaults, a photo section of
        // 300, title 20, date 14, no place and no QR give 34+300+18+42+18+24+22 = 458.
        return topPad + photoSectionHeight + sectionGap + (textHeight + qrHeight) + sectionGap + footerHeight + bottomPad
    }
}
