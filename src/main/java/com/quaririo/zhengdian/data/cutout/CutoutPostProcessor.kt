/*
 * Turns square, row-major segmentation alpha masks into cleaned masks and composited cutout
 * bitmaps. cleanSoftAlphaMask remaps alpha with a soft threshold and drops weak connected blobs;
 * the other mask steps reuse it. computePass2Roi uses a coarse first-pass mask to pick a source
 * crop for a second pass, and fusePass1SupportWithPass2 limits that second mask to where the first
 * pass found the subject. refineCutoutAlpha chains cleaning, hole filling and a luma-guided filter
 * near edges. composeCutoutWithBounds checks the mask, crops and scales the source, samples the
 * mask per output pixel, removes colour fringes and writes alpha. The object holds no state beyond
 * constants.
 */
package com.quaririo.zhengdian.data.cutout

import android.graphics.Bitmap
import com.quaririo.zhengdian.data.media.PhotoCompressor
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 抠图 alpha 后处理：软 mask 清理、ROI、合成与归一化框。
 */
object CutoutPostProcessor {
    /** 推理后 alpha 阈值（0–255），低于视为背景 */
    const val ALPHA_THRESHOLD: Int = 18

    /** 前景 AABB 外扩比例（约 2%，clamp 到目标边界） */
    const val BOX_MARGIN_RATIO: Float = 0.02f

    /** 外扩最小像素（目标坐标） */
    const val MIN_BOX_MARGIN_PX: Int = 4

    /** 前景占比过小，视为保护拒绝 */
    const val MIN_FOREGROUND_RATIO: Float = 0.008f

    /** 前景占比过大（视为未分割抠图），视为保护拒绝 */
    const val MAX_FOREGROUND_RATIO: Float = 0.985f

    /** 最终抠图 bitmap 长边上限 */
    const val DEFAULT_MAX_OUTPUT_PIXEL: Int = 2048

    /**
     * Default floor and ceiling for cleanSoftAlphaMask: raw alpha below 28 becomes 0, alpha at or
     * above 232 becomes 255, and values between are stretched linearly.
     */
    const val SOFT_ALPHA_FLOOR: Int = 28
    const val SOFT_ALPHA_CEIL: Int = 232
    /**
     * Used when writing the final bitmap: a sampled alpha below 6 produces a pixel of 0, clearing
     * its colour as well as its alpha.
     */
    const val ALPHA_NOISE_FLOOR: Int = 6
    /**
     * Pixels at or above this alpha count as strong in the per-component statistics that the ghost
     * test reads.
     */
    const val STRONG_FOREGROUND_ALPHA: Int = 128
    /**
     * A component that is not the largest is removed if any one test fails: size below max(400, 8%
     * of the largest), peak alpha below 180, or fewer than 120 strong pixels.
     */
    const val GHOST_COMPONENT_MIN_PX: Int = 400
    const val GHOST_COMPONENT_MIN_RATIO: Float = 0.08f
    const val GHOST_COMPONENT_MIN_PEAK_ALPHA: Int = 180
    const val GHOST_COMPONENT_MIN_STRONG_PX: Int = 120

    /**
     * 软阈值映射 alpha，再按 4 邻域连通域去掉偏小、偏弱的“幽灵”分量（最大分量始终保留）。
     */
    fun cleanSoftAlphaMask(
        rawAlpha: ByteArray,
        size: Int = 512,
        floor: Int = SOFT_ALPHA_FLOOR,
        ceil: Int = SOFT_ALPHA_CEIL,
    ): ByteArray {
        // Every return gives the caller a new array, so callers may modify the result without
        // touching rawAlpha.
        if (size <= 0) return rawAlpha.copyOf()
        val total = size * size
        // A short array is passed back as an uncleaned copy; the caller gets no signal that
        // cleaning was skipped.
        if (rawAlpha.size < total) return rawAlpha.copyOf()
        val out = ByteArray(total)
        // Clamping to 1 avoids a division by zero when ceil <= floor; the middle branch is then
        // never reached. With the defaults denom is 204, so v = 130 maps to (130 - 28) * 1.25 =
        // 127.5, which rounds to 128.
        val denom = (ceil - floor).coerceAtLeast(1).toFloat()
        var hasForeground = false
        for (i in 0 until total) {
            val v = rawAlpha[i].toInt() and 0xFF
            val mapped =
                when {
                    v < floor -> 0
                    v >= ceil -> 255
                    else -> (((v - floor) * (255f / denom)).roundToInt()).coerceIn(0, 255)
                }
            // out starts zeroed, so only surviving pixels need writing; hasForeground records
            // whether any did.
            if (mapped > 0) {
                out[i] = mapped.toByte()
                hasForeground = true
            }
        }
        // An all-background mask has no components to label, so it is returned at once.
        if (!hasForeground) return out

        // Label 0 means background or not yet visited, and component ids start at 1. The queue
        // holds total entries because a pixel is labelled when it is enqueued and can be queued
        // only once.
        val labels = IntArray(total)
        val queue = IntArray(total)
        var componentCount = 0
        // Stats arrays are indexed by label and doubled when componentCount reaches their size;
        // the >= test keeps index componentCount in range, e.g. the 64th component grows them to
        // 128.
        var componentSize = IntArray(64)
        var componentPeakAlpha = IntArray(64)
        var componentStrongCount = IntArray(64)
        var largestSize = 0

        // Row-major scan: each foreground pixel not yet labelled seeds a new breadth-first flood.
        for (start in 0 until total) {
            if (labels[start] != 0 || (out[start].toInt() and 0xFF) == 0) continue
            componentCount += 1
            if (componentCount >= componentSize.size) {
                val newSize = componentSize.size * 2
                componentSize = componentSize.copyOf(newSize)
                componentPeakAlpha = componentPeakAlpha.copyOf(newSize)
                componentStrongCount = componentStrongCount.copyOf(newSize)
            }
            var qh = 0
            var qt = 0
            // Labelling the seed before the loop, and each neighbour as it is enqueued, stops a
            // pixel from entering the queue twice.
            queue[qt++] = start
            labels[start] = componentCount
            var pixelCount = 0
            var peakAlpha = 0
            var strongCount = 0

            // Flood over 4-neighbours with alpha > 0, collecting pixel count, peak alpha and the
            // number of strong pixels for this component.
            while (qh < qt) {
                val idx = queue[qh++]
                val alpha = out[idx].toInt() and 0xFF
                pixelCount += 1
                if (alpha > peakAlpha) peakAlpha = alpha
                if (alpha >= STRONG_FOREGROUND_ALPHA) strongCount += 1

                // The x and y bounds checks stop steps from wrapping across row ends; without them
                // idx - 1 at x = 0 would reach the previous row's last pixel.
                val x = idx % size
                val y = idx / size
                if (x > 0) {
                    val n = idx - 1
                    if (labels[n] == 0 && (out[n].toInt() and 0xFF) > 0) {
                        labels[n] = componentCount
                        queue[qt++] = n
                    }
                }
                if (x + 1 < size) {
                    val n = idx + 1
                    if (labels[n] == 0 && (out[n].toInt() and 0xFF) > 0) {
                        labels[n] = componentCount
                        queue[qt++] = n
                    }
                }
                if (y > 0) {
                    val n = idx - size
                    if (labels[n] == 0 && (out[n].toInt() and 0xFF) > 0) {
                        labels[n] = componentCount
                        queue[qt++] = n
                    }
                }
                if (y + 1 < size) {
                    val n = idx + size
                    if (labels[n] == 0 && (out[n].toInt() and 0xFF) > 0) {
                        labels[n] = componentCount
                        queue[qt++] = n
                    }
                }
            }

            componentSize[componentCount] = pixelCount
            componentPeakAlpha[componentCount] = peakAlpha
            componentStrongCount[componentCount] = strongCount
            // Only the largest size is kept, not its label; the ghost test below compares sizes.
            if (pixelCount > largestSize) largestSize = pixelCount
        }

        // With a single component there is nothing to compare against, so nothing is removed.
        if (componentCount <= 1) return out
        // Example: if the largest component has 10000 pixels, the bar is max(400, 800) = 800; if
        // it has 3000, the bar is max(400, 240) = 400.
        val ghostMinSize = maxOf(
            GHOST_COMPONENT_MIN_PX,
            (largestSize * GHOST_COMPONENT_MIN_RATIO).toInt(),
        )
        val keepComponent = BooleanArray(componentCount + 1)
        var hasGhostComponent = false
        for (label in 1..componentCount) {
            // The exemption compares sizes, so every component whose size equals largestSize is
            // kept whatever its alpha, including ties.
            val isGhost =
                componentSize[label] != largestSize &&
                    (
                        componentSize[label] < ghostMinSize ||
                            componentPeakAlpha[label] < GHOST_COMPONENT_MIN_PEAK_ALPHA ||
                            componentStrongCount[label] < GHOST_COMPONENT_MIN_STRONG_PX
                        )
            keepComponent[label] = !isGhost
            if (isGhost) hasGhostComponent = true
        }
        // If no component failed, the second pass over the pixels is skipped.
        if (!hasGhostComponent) return out

        // Zero the pixels of ghost labels; background (label 0) is already zero.
        for (i in 0 until total) {
            val label = labels[i]
            if (label != 0 && !keepComponent[label]) out[i] = 0
        }
        return out
    }

    /**
     * Pass 2：根据 Pass 1 粗 alpha 算 ROI（原图像素坐标）。
     */
    fun computePass2Roi(
        pass1RawAlpha: ByteArray,
        maskSize: Int,
        srcW: Int,
        srcH: Int,
        padRatio: Float = 0.14f,
    ): AlphaCropRect? {
        // Null means no usable ROI, and the caller is expected to keep the full-image result.
        if (maskSize <= 0 || srcW <= 0 || srcH <= 0) return null
        if (pass1RawAlpha.size < maskSize * maskSize) return null
        // Cleans with floor 32 and ceiling 228, so faint pixels and small ghost blobs do not
        // stretch the box.
        val soft = cleanSoftAlphaMask(pass1RawAlpha, maskSize, floor = 32, ceil = 228)
        var minX = maskSize
        var minY = maskSize
        var maxX = -1
        var maxY = -1
        var count = 0
        for (y in 0 until maskSize) {
            val row = y * maskSize
            for (x in 0 until maskSize) {
                // Only cleaned alpha of at least 90 counts toward the box.
                if ((soft[row + x].toInt() and 0xFF) >= 90) {
                    count++
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }
        // Fewer than 40 counted pixels is treated as no subject.
        if (count < 40 || maxX < minX || maxY < minY) return null
        val bboxW = maxX - minX + 1
        val bboxH = maxY - minY + 1
        // If the box covers more than 82% of the mask in both directions, a crop would gain
        // little, so no ROI is returned.
        if (bboxW.toFloat() / maskSize > 0.82f && bboxH.toFloat() / maskSize > 0.82f) return null
        // Left and top are floored, and the one-past-last edges are ceiled, so the box covers
        // whole mask cells. Example: mask 512, srcW 4000, minX 100 gives floor(781.25) = 781; maxX
        // 300 gives ceil(2351.6) = 2352.
        val left = floor(minX / maskSize.toFloat() * srcW).toInt().coerceIn(0, srcW - 1)
        val top = floor(minY / maskSize.toFloat() * srcH).toInt().coerceIn(0, srcH - 1)
        val right = ceil(((maxX + 1) / maskSize.toFloat()) * srcW).toInt().coerceIn(left + 1, srcW)
        val bottom = ceil(((maxY + 1) / maskSize.toFloat()) * srcH).toInt().coerceIn(top + 1, srcH)
        val w = (right - left).coerceAtLeast(1)
        val h = (bottom - top).coerceAtLeast(1)
        // The margin is padRatio of the box size, at least 12 px. Continuing the example, w = 1571
        // gives 219.94, which rounds to 220, so the columns become 561 to 2572.
        val marginX = maxOf(12, (w * padRatio).roundToInt())
        val marginY = maxOf(12, (h * padRatio).roundToInt())
        val l2 = (left - marginX).coerceIn(0, srcW - 1)
        val t2 = (top - marginY).coerceIn(0, srcH - 1)
        val r2 = (right + marginX).coerceIn(l2 + 1, srcW)
        val b2 = (bottom + marginY).coerceIn(t2 + 1, srcH)
        // After clamping, a side shorter than 32 source pixels is rejected.
        if (r2 - l2 < 32 || b2 - t2 < 32) return null
        return AlphaCropRect(l2, t2, r2, b2)
    }

    /**
     * 在 Pass 1 支撑区（膨胀后）内采用 Pass 2 alpha，支撑区外取两者较小值。
     */
    fun fusePass1SupportWithPass2(
        pass1RawAlpha: ByteArray,
        pass2RawAlpha: ByteArray,
        maskSize: Int,
        srcW: Int,
        srcH: Int,
        roi: AlphaCropRect,
        supportDilateRadius: Int = 12,
    ): ByteArray {
        // Both masks are assumed to be maskSize × maskSize: pass 1 spans the whole source, and
        // pass 2 spans roi.
        val total = maskSize * maskSize
        // If the inputs are unusable, pass 2 is returned unmodified, as a copy.
        if (pass1RawAlpha.size < total || pass2RawAlpha.size < total || srcW <= 0 || srcH <= 0) {
            return pass2RawAlpha.copyOf()
        }
        val pass1InPass2 = ByteArray(total)
        val support = ByteArray(total)
        // Scale factors from source pixels to pass-1 mask cells.
        val sx = maskSize / srcW.toFloat()
        val sy = maskSize / srcH.toFloat()
        val invMask = 1f / maskSize
        for (y in 0 until maskSize) {
            // Maps each pass-2 cell centre to source coordinates and then to pass-1 mask
            // coordinates, using the pixel-centre convention. Example: maskSize 512, roi.top 1000,
            // roi.height 1024, y = 0 gives fullY = 1000 + 1 - 0.5 = 1000.5.
            val fullY = roi.top + (y + 0.5f) * invMask * roi.height - 0.5f
            val srcY = ((fullY + 0.5f) * sy) - 0.5f
            val row = y * maskSize
            for (x in 0 until maskSize) {
                val fullX = roi.left + (x + 0.5f) * invMask * roi.width - 0.5f
                val srcX = ((fullX + 0.5f) * sx) - 0.5f
                val a = bilinearSampleAlpha(pass1RawAlpha, maskSize, maskSize, srcX, srcY)
                val idx = row + x
                pass1InPass2[idx] = a.toByte()
                // Support is the set of cells where the resampled pass-1 alpha is at least 20.
                if (a >= 20) support[idx] = 1
            }
        }
        // Dilation with radius 12 (a 25 × 25 box) lets pass-2 detail slightly outside the pass-1
        // outline survive.
        val supportBox = dilateBinaryBox(support, maskSize, supportDilateRadius)
        val out = ByteArray(total)
        // Inside the support pass 2 is used as is; outside it the smaller value wins, so pass 2
        // cannot add foreground where pass 1 had none nearby.
        for (i in 0 until total) {
            val p2 = pass2RawAlpha[i].toInt() and 0xFF
            if (supportBox[i].toInt() != 0) {
                out[i] = p2.toByte()
            } else {
                out[i] = minOf(pass1InPass2[i].toInt() and 0xFF, p2).toByte()
            }
        }
        return out
    }

    /**
     * 填充不接触边界的小背景孔洞，并抬高闭运算区域内的半透明像素。
     */
    fun fillSmallInternalHoles(
        alpha: ByteArray,
        size: Int = 512,
        maxHoleRatio: Float = 0.015f,
    ): ByteArray {
        val total = size * size
        // A non-positive size or a short array returns an unchanged copy.
        if (size <= 0 || alpha.size < total) return alpha.copyOf()

        // Pixels with alpha of at least 115 count as solid; every other pixel may belong to a hole
        // or to the outside background.
        val foregroundThreshold = 115
        var foregroundCount = 0
        val solid = ByteArray(total)
        for (i in 0 until total) {
            if ((alpha[i].toInt() and 0xFF) >= foregroundThreshold) {
                solid[i] = 1
                foregroundCount++
            }
        }
        // With fewer than 64 solid pixels the mask is returned unchanged.
        if (foregroundCount < 64) return alpha.copyOf()

        val visited = ByteArray(total)
        val queue = IntArray(total)
        val filledHole = ByteArray(total)
        // Example: 20000 solid pixels × 0.015 gives holes of up to 300 pixels; the floor of 16
        // applies to small subjects.
        val maxHolePixels = maxOf(16, (foregroundCount * maxHoleRatio).toInt())

        // Each non-solid region is flooded through 4-neighbours; a region that reaches the image
        // border counts as outside background, not a hole.
        for (start in 0 until total) {
            if (solid[start].toInt() != 0 || visited[start].toInt() != 0) continue
            var qh = 0
            var qt = 0
            queue[qt++] = start
            visited[start] = 1
            var touchesOutside = false
            // The flood continues after touchesOutside is set, so the whole region is marked
            // visited and is not seeded again.
            while (qh < qt) {
                val idx = queue[qh++]
                val x = idx % size
                val y = idx / size
                if (
                    x == 0 ||
                    y == 0 ||
                    x == size - 1 ||
                    y == size - 1
                ) {
                    touchesOutside = true
                }
                if (x > 0) {
                    val n = idx - 1
                    if (solid[n].toInt() == 0 && visited[n].toInt() == 0) {
                        visited[n] = 1
                        queue[qt++] = n
                    }
                }
                if (x + 1 < size) {
                    val n = idx + 1
                    if (solid[n].toInt() == 0 && visited[n].toInt() == 0) {
                        visited[n] = 1
                        queue[qt++] = n
                    }
                }
                if (y > 0) {
                    val n = idx - size
                    if (solid[n].toInt() == 0 && visited[n].toInt() == 0) {
                        visited[n] = 1
                        queue[qt++] = n
                    }
                }
                if (y + 1 < size) {
                    val n = idx + size
                    if (solid[n].toInt() == 0 && visited[n].toInt() == 0) {
                        visited[n] = 1
                        queue[qt++] = n
                    }
                }
            }
            // qt equals the region's pixel count because each pixel was queued once, and queue[0
            // until qt] lists exactly those pixels.
            if (!touchesOutside && qt <= maxHolePixels) {
                for (i in 0 until qt) {
                    filledHole[queue[i]] = 1
                }
            }
        }

        // A closing (dilate then erode, radius 3, 7 × 7 box) of the solid mask covers the solid
        // pixels plus gaps and notches narrower than the window.
        val innerMask = erodeBinaryBox(
            dilateBinaryBox(solid, size, 3),
            size,
            3,
        )

        val out = alpha.copyOf()
        for (i in 0 until total) {
            val a = out[i].toInt() and 0xFF
            // Filled holes are raised to at least 235, and higher alpha is kept. Outside holes,
            // non-solid pixels inside the closed region with alpha in [15, 218) are lifted to 218;
            // pixels below 15 stay as they are.
            if (filledHole[i].toInt() != 0) {
                if (a < 235) out[i] = 235.toByte()
            } else if (
                innerMask[i].toInt() != 0 &&
                solid[i].toInt() == 0 &&
                a >= 15 &&
                a < 218
            ) {
                out[i] = 218.toByte()
            }
        }
        return out
    }

    /**
     * Refines a raw mask: a harder soft threshold (42 to 224), hole filling, then a guided filter
     * on the luma image that only affects a band around the 50% edge, a restretch, and a final
     * cleaning pass.
     */
    fun refineCutoutAlpha(
        rawAlpha: ByteArray,
        guideLuma: FloatArray,
        size: Int = 512,
        guidedRadius: Int = 4,
        guidedEps: Float = 0.0015f,
    ): ByteArray {
        val total = size * size
        // If the guide is too short, only the default cleaning is applied.
        if (size <= 0 || rawAlpha.size < total || guideLuma.size < total) {
            return cleanSoftAlphaMask(rawAlpha, size)
        }

        var alpha = cleanSoftAlphaMask(rawAlpha, size, floor = 42, ceil = 224)
        alpha = fillSmallInternalHoles(alpha, size)
        val alphaFloat = FloatArray(total) { i -> (alpha[i].toInt() and 0xFF) / 255f }
        // guideLuma must be a size × size row-major image aligned with the mask, for example
        // extractNormalizedLuma of a size × size bitmap.
        val guided = fastGuidedFilter(guideLuma, alphaFloat, size, guidedRadius, guidedEps)

        // Binarising at 128 sets the edge whose neighbourhood forms the band where the guided
        // result is used.
        val binary = ByteArray(total) { i -> if ((alpha[i].toInt() and 0xFF) < 128) 0 else 1 }
        // Dilated and not eroded means within about 5 px (an 11 × 11 box) of that edge.
        val unknownDilated = dilateBinaryBox(binary, size, radius = 5)
        val unknownEroded = erodeBinaryBox(binary, size, radius = 5)

        val out = ByteArray(total)
        val unknownLowT = 0.14f
        val unknownHighT = 0.86f
        for (i in 0 until total) {
            val base = alphaFloat[i]
            val inUnknown = unknownDilated[i].toInt() != 0 && unknownEroded[i].toInt() == 0
            // Inside the band the output is 35% cleaned alpha plus 65% guided alpha; outside it
            // the cleaned alpha passes through.
            val merged = if (inUnknown) {
                base * 0.35f + guided[i] * 0.65f
            } else {
                base
            }
            // 把 [0.14, 0.86) 线性拉伸到 0–255
            val scaled = when {
                // 1.3888888 is about 1 / 0.72, the width of the band. Example: merged 0.5 gives
                // 0.36 × 1.3888888 × 255, about 127.5, so roughly half alpha.
                merged < unknownLowT -> 0
                merged >= unknownHighT -> 255
                else -> ((merged - unknownLowT) * 1.3888888f * 255f).roundToInt().coerceIn(0, 255)
            }
            out[i] = scaled.toByte()
        }
        // With floor 1 and ceiling 254 the remap is close to identity; the pass mainly repeats
        // ghost-component removal on the refined mask.
        return cleanSoftAlphaMask(out, size, floor = 1, ceil = 254)
    }

    /**
     * Returns luma in [0, 1] per pixel, row-major, with weights 0.299, 0.587 and 0.114 on the RGB
     * bytes; the alpha byte is ignored.
     */
    fun extractNormalizedLuma(bitmap: Bitmap): FloatArray {
        val w = bitmap.width
        val h = bitmap.height
        val total = w * h
        val pixels = IntArray(total)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val luma = FloatArray(total)
        for (i in 0 until total) {
            val p = pixels[i]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            luma[i] = (0.299f * r + 0.587f * g + 0.114f * b) * (1f / 255f)
        }
        return luma
    }

    /**
     * Fits a linear model q = a × guide + b in every (2r+1)² window, with a = cov(guide, p) /
     * (var(guide) + eps), then averages a and b over the windows. Where guide variance is far
     * below eps, a tends to 0 and the output is the local mean of p; strong guide edges carry
     * through to the output.
     */
    private fun fastGuidedFilter(
        guide: FloatArray,
        p: FloatArray,
        size: Int,
        r: Int,
        eps: Float,
    ): FloatArray {
        val total = size * size
        val meanI = boxFilterFloat(guide, size, size, r)
        val meanP = boxFilterFloat(p, size, size, r)
        // These two arrays hold raw per-pixel products; their box means become corrIp and corrII.
        val meanIp = FloatArray(total)
        val meanII = FloatArray(total)
        for (i in 0 until total) {
            meanIp[i] = guide[i] * p[i]
            meanII[i] = guide[i] * guide[i]
        }
        val corrIp = boxFilterFloat(meanIp, size, size, r)
        val corrII = boxFilterFloat(meanII, size, size, r)
        val varI = FloatArray(total)
        val covIp = FloatArray(total)
        val a = FloatArray(total)
        val b = FloatArray(total)
        for (i in 0 until total) {
            // Clamping at 0 absorbs negative variance from float rounding, which would otherwise
            // make the denominator smaller than eps.
            varI[i] = (corrII[i] - meanI[i] * meanI[i]).coerceAtLeast(0f)
            covIp[i] = corrIp[i] - meanI[i] * meanP[i]
            a[i] = covIp[i] / (varI[i] + eps)
            b[i] = meanP[i] - a[i] * meanI[i]
        }
        val meanA = boxFilterFloat(a, size, size, r)
        val meanB = boxFilterFloat(b, size, size, r)
        // Output is clamped to [0, 1], the range refineCutoutAlpha expects for alpha.
        return FloatArray(total) { i ->
            (meanA[i] * guide[i] + meanB[i]).coerceIn(0f, 1f)
        }
    }

    /**
     * Separable running-sum box mean, horizontal then vertical. Indices are clamped, so edge
     * values repeat and the divisor is always 2r + 1. The radius is at least 1, and w and h must
     * be positive.
     */
    private fun boxFilterFloat(src: FloatArray, w: Int, h: Int, radius: Int): FloatArray {
        val r = radius.coerceAtLeast(1)
        val total = w * h
        val tmp = FloatArray(total)
        val out = FloatArray(total)
        val kernel = (r * 2 + 1).toFloat()

        for (y in 0 until h) {
            val row = y * w
            var sum = 0f
            // Example with r = 1 on a row [a, b, c]: the first window sums a + a + b, because dx =
            // -1 clamps to 0.
            for (dx in -r..r) {
                val sx = dx.coerceIn(0, w - 1)
                sum += src[row + sx]
            }
            tmp[row] = sum / kernel
            // Sliding step: add the entering value and remove the leaving one. With r = 1, x = 1
            // adds c and removes the clamped index 0 (a), giving a + b + c.
            for (x in 1 until w) {
                val left = (x - r - 1).coerceIn(0, w - 1)
                val right = (x + r).coerceIn(0, w - 1)
                sum += src[row + right] - src[row + left]
                tmp[row + x] = sum / kernel
            }
        }

        // The same running sum down each column of the horizontal result completes the 2D box.
        for (x in 0 until w) {
            var sum = 0f
            for (dy in -r..r) {
                val sy = dy.coerceIn(0, h - 1)
                sum += tmp[sy * w + x]
            }
            out[x] = sum / kernel
            for (y in 1 until h) {
                val top = (y - r - 1).coerceIn(0, h - 1)
                val bottom = (y + r).coerceIn(0, h - 1)
                sum += tmp[bottom * w + x] - tmp[top * w + x]
                out[y * w + x] = sum / kernel
            }
        }
        return out
    }

    /**
     * Binary box dilation on a square mask: a cell is set if any cell in its (2r+1)² window is
     * set. Running counts give a cost independent of the radius, and clamped indices repeat the
     * border.
     */
    private fun dilateBinaryBox(src: ByteArray, size: Int, radius: Int): ByteArray {
        val r = radius.coerceAtLeast(1)
        val total = size * size
        val tmp = ByteArray(total)
        val out = ByteArray(total)

        for (y in 0 until size) {
            val row = y * size
            var count = 0
            for (dx in -r..r) {
                val sx = dx.coerceIn(0, size - 1)
                if (src[row + sx].toInt() != 0) count++
            }
            // count > 0 means at least one set cell lies in the current window.
            tmp[row] = if (count > 0) 1 else 0
            for (x in 1 until size) {
                val left = (x - r - 1).coerceIn(0, size - 1)
                val right = (x + r).coerceIn(0, size - 1)
                if (src[row + right].toInt() != 0) count++
                if (src[row + left].toInt() != 0) count--
                tmp[row + x] = if (count > 0) 1 else 0
            }
        }

        for (x in 0 until size) {
            var count = 0
            for (dy in -r..r) {
                val sy = dy.coerceIn(0, size - 1)
                if (tmp[sy * size + x].toInt() != 0) count++
            }
            out[x] = if (count > 0) 1 else 0
            for (y in 1 until size) {
                val top = (y - r - 1).coerceIn(0, size - 1)
                val bottom = (y + r).coerceIn(0, size - 1)
                if (tmp[bottom * size + x].toInt() != 0) count++
                if (tmp[top * size + x].toInt() != 0) count--
                out[y * size + x] = if (count > 0) 1 else 0
            }
        }
        return out
    }

    /**
     * Binary box erosion: a cell stays set only if every cell of its window is set. Because
     * clamped indices count border cells repeatedly, solid regions touching the image edge do not
     * erode from that edge.
     */
    private fun erodeBinaryBox(src: ByteArray, size: Int, radius: Int): ByteArray {
        val r = radius.coerceAtLeast(1)
        val window = r * 2 + 1
        val total = size * size
        val tmp = ByteArray(total)
        val out = ByteArray(total)

        for (y in 0 until size) {
            val row = y * size
            var count = 0
            for (dx in -r..r) {
                val sx = dx.coerceIn(0, size - 1)
                if (src[row + sx].toInt() != 0) count++
            }
            // count == window means the whole (2r+1) run is set.
            tmp[row] = if (count == window) 1 else 0
            for (x in 1 until size) {
                val left = (x - r - 1).coerceIn(0, size - 1)
                val right = (x + r).coerceIn(0, size - 1)
                if (src[row + right].toInt() != 0) count++
                if (src[row + left].toInt() != 0) count--
                tmp[row + x] = if (count == window) 1 else 0
            }
        }

        for (x in 0 until size) {
            var count = 0
            for (dy in -r..r) {
                val sy = dy.coerceIn(0, size - 1)
                if (tmp[sy * size + x].toInt() != 0) count++
            }
            out[x] = if (count == window) 1 else 0
            for (y in 1 until size) {
                val top = (y - r - 1).coerceIn(0, size - 1)
                val bottom = (y + r).coerceIn(0, size - 1)
                if (tmp[bottom * size + x].toInt() != 0) count++
                if (tmp[top * size + x].toInt() != 0) count--
                out[y * size + x] = if (count == window) 1 else 0
            }
        }
        return out
    }

    /**
     * Counts pixels at or above threshold, rejects masks whose foreground ratio is out of range,
     * and maps the foreground bounding box to target coordinates with a small margin. On a 512 ×
     * 512 mask it needs at least 2098 pixels, and above 258211 it reports FullFrameUnsegmented.
     */
    fun computeForegroundSanityAndBox(
        alphaMask: ByteArray,
        maskWidth: Int,
        maskHeight: Int,
        targetWidth: Int = maskWidth,
        targetHeight: Int = maskHeight,
        threshold: Int = ALPHA_THRESHOLD,
    ): AlphaSanityResult {
        if (maskWidth <= 0 || maskHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            return AlphaSanityResult.EmptyOrTooSmall
        }
        val totalMask = maskWidth * maskHeight
        if (alphaMask.size < totalMask) {
            return AlphaSanityResult.EmptyOrTooSmall
        }

        var minX = maskWidth
        var minY = maskHeight
        var maxX = -1
        var maxY = -1
        var nonZeroCount = 0

        var index = 0
        for (y in 0 until maskHeight) {
            for (x in 0 until maskWidth) {
                val alpha = alphaMask[index].toInt() and 0xFF
                if (alpha >= threshold) {
                    nonZeroCount++
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
                index++
            }
        }

        // The ratio is taken over the whole mask, not over the bounding box.
        val ratio = nonZeroCount.toFloat() / totalMask.toFloat()
        if (nonZeroCount == 0 || ratio < MIN_FOREGROUND_RATIO) {
            return AlphaSanityResult.EmptyOrTooSmall
        }
        if (ratio > MAX_FOREGROUND_RATIO) {
            return AlphaSanityResult.FullFrameUnsegmented
        }

        val scaleX = targetWidth.toFloat() / maskWidth.toFloat()
        val scaleY = targetHeight.toFloat() / maskHeight.toFloat()

        // Flooring left and top and ceiling the one-past-last edges covers every foreground mask
        // cell in target pixels; the clamps keep the right and bottom edges at least 1 px past
        // left and top.
        val mappedLeft = floor(minX * scaleX).toInt().coerceIn(0, targetWidth - 1)
        val mappedTop = floor(minY * scaleY).toInt().coerceIn(0, targetHeight - 1)
        val mappedRight = ceil((maxX + 1) * scaleX).toInt().coerceIn(mappedLeft + 1, targetWidth)
        val mappedBottom = ceil((maxY + 1) * scaleY).toInt().coerceIn(mappedTop + 1, targetHeight)

        val boxW = mappedRight - mappedLeft
        val boxH = mappedBottom - mappedTop
        // Example: a 1000 px wide box gets a margin of 20; a 100 px box gets 2, raised to the
        // minimum of 4.
        val marginW = max(MIN_BOX_MARGIN_PX, (boxW * BOX_MARGIN_RATIO).roundToInt())
        val marginH = max(MIN_BOX_MARGIN_PX, (boxH * BOX_MARGIN_RATIO).roundToInt())

        val left = (mappedLeft - marginW).coerceIn(0, targetWidth - 1)
        val top = (mappedTop - marginH).coerceIn(0, targetHeight - 1)
        // These clamps keep the padded box inside the target and at least 1 px wide and tall.
        val right = (mappedRight + marginW).coerceIn(left + 1, targetWidth)
        val bottom = (mappedBottom + marginH).coerceIn(top + 1, targetHeight)

        return AlphaSanityResult.Valid(AlphaCropRect(left, top, right, bottom), ratio)
    }

    /**
     * Coordinates are clamped into the mask, so samples outside it repeat edge values; an invalid
     * mask samples as 0.
     */
    fun bilinearSampleAlpha(
        alphaMask: ByteArray,
        maskWidth: Int,
        maskHeight: Int,
        x: Float,
        y: Float,
    ): Int {
        if (maskWidth <= 0 || maskHeight <= 0 || alphaMask.size < maskWidth * maskHeight) return 0
        val cx = x.coerceIn(0f, (maskWidth - 1).toFloat())
        val cy = y.coerceIn(0f, (maskHeight - 1).toFloat())
        val x0 = floor(cx).toInt()
        val y0 = floor(cy).toInt()
        // On the last row or column the second neighbour is the same cell, so the fraction has no
        // effect.
        val x1 = min(x0 + 1, maskWidth - 1)
        val y1 = min(y0 + 1, maskHeight - 1)
        val fx = cx - x0.toFloat()
        val fy = cy - y0.toFloat()

        val row0 = y0 * maskWidth
        val row1 = y1 * maskWidth
        val a00 = alphaMask[row0 + x0].toInt() and 0xFF
        val a10 = alphaMask[row0 + x1].toInt() and 0xFF
        val a01 = alphaMask[row1 + x0].toInt() and 0xFF
        val a11 = alphaMask[row1 + x1].toInt() and 0xFF
        // Example: a00 = 100, a10 = 200, fx = 0.25 gives top = 125; with fy = 0 the result is 125.
        val top = a00 + (a10 - a00) * fx
        val bottom = a01 + (a11 - a01) * fx
        val value = top + (bottom - top) * fy
        return value.roundToInt().coerceIn(0, 255)
    }

    /**
     * Converts a crop rect given in source coordinates to fractions of the full image. When source
     * is itself an ROI of a larger image, roiInFullSource adds its offset. sourceWidth and
     * sourceHeight are only checked for being positive.
     */
    fun computeNormalizedCropBounds(
        cropRect: AlphaCropRect,
        sourceWidth: Int,
        sourceHeight: Int,
        roiInFullSource: AlphaCropRect? = null,
        fullSourceWidth: Int = sourceWidth,
        fullSourceHeight: Int = sourceHeight,
    ): NormalizedCropBounds? {
        if (sourceWidth <= 0 || sourceHeight <= 0 || fullSourceWidth <= 0 || fullSourceHeight <= 0) {
            return null
        }
        if (cropRect.width <= 0 || cropRect.height <= 0) return null

        // With no ROI the offset is 0, so the crop is already in full-source coordinates.
        val originX = roiInFullSource?.left ?: 0
        val originY = roiInFullSource?.top ?: 0
        val left = originX + cropRect.left
        val top = originY + cropRect.top
        val x = (left.toFloat() / fullSourceWidth.toFloat()).coerceIn(0f, 1f)
        val y = (top.toFloat() / fullSourceHeight.toFloat()).coerceIn(0f, 1f)
        // Width and height are capped so that x + width and y + height stay within 1. Example: ROI
        // left 561 plus crop left 100 over a width of 4000 gives x = 0.16525.
        val width = (cropRect.width.toFloat() / fullSourceWidth.toFloat()).coerceIn(0f, 1f - x)
        val height = (cropRect.height.toFloat() / fullSourceHeight.toFloat()).coerceIn(0f, 1f - y)
        if (width <= 0f || height <= 0f) return null
        return NormalizedCropBounds(x, y, width, height)
    }

    /**
     * Same as composeCutoutWithBounds without an ROI offset; the normalized bounds are dropped.
     */
    fun composeCutoutBitmap(
        source: Bitmap,
        alphaMask: ByteArray,
        maskSize: Int = 512,
        maxOutputPixel: Int = DEFAULT_MAX_OUTPUT_PIXEL,
    ): Bitmap? = composeCutoutWithBounds(source, alphaMask, maskSize, maxOutputPixel)?.bitmap

    /**
     * Returns a new ARGB_8888 cutout owned by the caller plus its normalized bounds, or null if
     * the mask fails the sanity check. alphaMask is maskSize × maskSize and spans the whole of
     * source; source is never recycled here.
     */
    fun composeCutoutWithBounds(
        source: Bitmap,
        alphaMask: ByteArray,
        maskSize: Int = 512,
        maxOutputPixel: Int = DEFAULT_MAX_OUTPUT_PIXEL,
        roiInFullSource: AlphaCropRect? = null,
        fullSourceWidth: Int = source.width,
        fullSourceHeight: Int = source.height,
    ): ComposedCutoutResult? {
        if (source.isRecycled || source.width <= 0 || source.height <= 0 || maskSize <= 0) return null
        // The crop box is computed in source pixels from the mask's foreground plus margin.
        val sanity = computeForegroundSanityAndBox(
            alphaMask = alphaMask,
            maskWidth = maskSize,
            maskHeight = maskSize,
            targetWidth = source.width,
            targetHeight = source.height,
        )
        if (sanity !is AlphaSanityResult.Valid) return null

        val crop = sanity.cropRect
        if (crop.width <= 0 || crop.height <= 0) return null

        val bounds = computeNormalizedCropBounds(
            cropRect = crop,
            sourceWidth = source.width,
            sourceHeight = source.height,
            roiInFullSource = roiInFullSource,
            fullSourceWidth = fullSourceWidth,
            fullSourceHeight = fullSourceHeight,
        ) ?: return null

        // The output size comes from PhotoCompressor.computeTargetDimensions, with maxOutputPixel
        // passed as the limit.
        val outputSize = PhotoCompressor.computeTargetDimensions(
            crop.width,
            crop.height,
            maxOutputPixel,
        )
        val outW = outputSize.width
        val outH = outputSize.height
        var cropped: Bitmap? = null
        var output: Bitmap? = null
        try {
            // Bitmap.createBitmap may hand back source itself when the crop covers all of it,
            // which is why every recycle below first checks identity with source.
            cropped = Bitmap.createBitmap(
                source,
                crop.left,
                crop.top,
                crop.width,
                crop.height,
            )
            // If no resize is needed, the bitmap moves from cropped to scaled; nulling cropped
            // stops the finally block from recycling it.
            val scaled = if (cropped.width == outW && cropped.height == outH) {
                cropped.also { cropped = null }
            } else {
                // createScaledBitmap may return its input, so cropped is only recycled when a
                // different bitmap came back and cropped is not source.
                Bitmap.createScaledBitmap(cropped, outW, outH, true).also { resizedBitmap ->
                    if (cropped !== resizedBitmap) {
                        if (cropped !== source) cropped?.recycle()
                        cropped = null
                    }
                }
            }
            // Writing alpha through setPixels needs a mutable ARGB_8888 bitmap; otherwise a copy
            // is made, and the intermediate is recycled unless it is source.
            output = if (scaled.config == Bitmap.Config.ARGB_8888 && scaled.isMutable) {
                scaled
            } else {
                scaled.copy(Bitmap.Config.ARGB_8888, true).also {
                    if (scaled !== source && !scaled.isRecycled) {
                        scaled.recycle()
                    }
                }
            }
            // result is the bitmap the caller receives on success.
            val result = output ?: return null
            result.setHasAlpha(true)
            val total = outW * outH
            val pixels = IntArray(total)
            result.getPixels(pixels, 0, outW, 0, 0, outW, outH)
            val alphas = IntArray(total)

            // Each output pixel centre is mapped back to source coordinates and then to mask
            // coordinates, using the same half-pixel convention as the fusion step. Example: a
            // crop 2000 wide into outW 1000 gives scaleX 2, so outX 0 samples sourceX = crop.left
            // + 0.5.
            val scaleX = crop.width.toFloat() / outW
            val scaleY = crop.height.toFloat() / outH
            val sx = maskSize.toFloat() / source.width.toFloat()
            val sy = maskSize.toFloat() / source.height.toFloat()
            for (outY in 0 until outH) {
                val sourceY = crop.top + (outY + 0.5f) * scaleY - 0.5f
                val maskY = (((sourceY + 0.5f) * sy) - 0.5f)
                val row = outY * outW
                for (outX in 0 until outW) {
                    val sourceX = crop.left + (outX + 0.5f) * scaleX - 0.5f
                    val maskX = (((sourceX + 0.5f) * sx) - 0.5f)
                    alphas[row + outX] = bilinearSampleAlpha(
                        alphaMask = alphaMask,
                        maskWidth = maskSize,
                        maskHeight = maskSize,
                        x = maskX,
                        y = maskY,
                    )
                }
            }

            // Decontamination runs on the colours before alpha is written; it leaves the alpha
            // byte at zero, and the next loop replaces it anyway.
            decontaminateBoundaryPixels(pixels, alphas, outW, outH)

            for (i in 0 until total) {
                val alpha = alphas[i]
                // Each non-zero pixel keeps its RGB with the sampled alpha as a straight,
                // non-premultiplied value, the form setPixels accepts.
                pixels[i] = if (alpha < ALPHA_NOISE_FLOOR) {
                    0
                } else {
                    (pixels[i] and 0x00FFFFFF) or (alpha shl 24)
                }
            }
            result.setPixels(pixels, 0, outW, 0, 0, outW, outH)
            // 结果位图交给调用方，finally 中不再回收
            output = null
            return ComposedCutoutResult(result, bounds)
        } finally {
            // After an exception or an early return, intermediate bitmaps are recycled; on success
            // both variables are null, so nothing is freed.
            if (cropped != null && cropped !== source && !cropped.isRecycled) {
                cropped.recycle()
            }
            if (output != null && output !== source && !output.isRecycled) {
                output.recycle()
            }
        }
    }

    /**
     * 用附近高不透明像素的平均色混合半透明边缘像素，减轻背景色溢出。
     */
    private fun decontaminateBoundaryPixels(
        pixels: IntArray,
        alphas: IntArray,
        w: Int,
        h: Int,
    ) {
        // Outputs under 16 px on a side are left as they are.
        if (w < 16 || h < 16) return
        val maxSide = maxOf(w, h)
        // Colour averaging runs on a grid whose long side is at most 256, e.g. 1000 × 500 becomes
        // 256 × 128; each side is at least 8.
        val scale = if (maxSide > 256) 256f / maxSide else 1f
        val smallW = (w * scale).roundToInt().coerceAtLeast(8)
        val smallH = (h * scale).roundToInt().coerceAtLeast(8)
        val smallTotal = smallW * smallH
        val colorSumR = FloatArray(smallTotal)
        val colorSumG = FloatArray(smallTotal)
        val colorSumB = FloatArray(smallTotal)
        val colorWeight = FloatArray(smallTotal)

        // Each grid cell takes the nearest full-size pixel; only near-opaque pixels (alpha >= 230)
        // add colour and weight 1, and all others add zeros.
        for (sy in 0 until smallH) {
            val srcY = ((sy + 0.5f) / smallH.toFloat() * h).toInt().coerceIn(0, h - 1)
            val srcRow = srcY * w
            val smallRow = sy * smallW
            for (sx in 0 until smallW) {
                val srcX = ((sx + 0.5f) / smallW.toFloat() * w).toInt().coerceIn(0, w - 1)
                val idx = srcRow + srcX
                // The 230 cut-off matches the edge test below, so only pixels that will not be
                // changed act as colour sources.
                if (alphas[idx] >= 230) {
                    val p = pixels[idx]
                    val smallIdx = smallRow + sx
                    colorSumR[smallIdx] = ((p shr 16) and 0xFF).toFloat()
                    colorSumG[smallIdx] = ((p shr 8) and 0xFF).toFloat()
                    colorSumB[smallIdx] = (p and 0xFF).toFloat()
                    colorWeight[smallIdx] = 1f
                }
            }
        }

        // Blurring colour and weight with the same 9 × 9 box and then dividing colour by weight
        // gives the mean colour of the opaque samples near each cell.
        val blurR = boxFilterFloat(colorSumR, smallW, smallH, 4)
        val blurG = boxFilterFloat(colorSumG, smallW, smallH, 4)
        val blurB = boxFilterFloat(colorSumB, smallW, smallH, 4)
        val blurW = boxFilterFloat(colorWeight, smallW, smallH, 4)

        // Full-size coordinates map to the grid by matching the endpoints, e.g. fx = w - 1 lands
        // on column smallW - 1.
        val invSmallToSrcX = (smallW - 1).toFloat() / max(1, w - 1).toFloat()
        val invSmallToSrcY = (smallH - 1).toFloat() / max(1, h - 1).toFloat()

        for (fy in 0 until h) {
            val sy = (fy * invSmallToSrcY).roundToInt().coerceIn(0, smallH - 1)
            val smallRow = sy * smallW
            val fullRow = fy * w
            for (fx in 0 until w) {
                val index = fullRow + fx
                val a = alphas[index]
                // Only semi-transparent pixels (alpha 12 to 229) are changed; opaque and nearly
                // clear pixels keep their colour.
                if (a !in 12..229) continue
                val sx = (fx * invSmallToSrcX).roundToInt().coerceIn(0, smallW - 1)
                val smallIndex = smallRow + sx
                val weight = blurW[smallIndex]
                // Weight is the share of opaque cells in the 81-cell window, so more than 0.02
                // needs at least 2 of them (1/81 is about 0.012).
                if (weight <= 0.02f) continue

                val avgR = blurR[smallIndex] / weight
                val avgG = blurG[smallIndex] / weight
                val avgB = blurB[smallIndex] / weight
                // Lower alpha takes more of the average colour: a = 229 gives about 0.005, a = 121
                // gives 0.5, and below 56 the mix is capped at 0.8 so some original colour always
                // remains.
                val blend = ((230 - a) / 218f).coerceIn(0f, 0.80f)
                val keep = 1f - blend
                val pixel = pixels[index]
                val red = (((pixel ushr 16) and 0xFF) * keep + avgR * blend).roundToInt().coerceIn(0, 255)
                val green = (((pixel ushr 8) and 0xFF) * keep + avgG * blend).roundToInt().coerceIn(0, 255)
                val blue = (((pixel and 0xFF) * keep + avgB * blend).roundToInt()).coerceIn(0, 255)
                // Only RGB is written; the alpha byte is left at zero for composeCutoutWithBounds
                // to fill in.
                pixels[index] = (red shl 16) or (green shl 8) or blue
            }
        }
    }
}
