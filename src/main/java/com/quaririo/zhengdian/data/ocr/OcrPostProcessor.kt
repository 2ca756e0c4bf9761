/*
 * Converts raw outputs from a text detector and a CTC text recogniser into boxes, strings and text
 * lines. A detector probability map is flood-filled into scored, enlarged boxes in source-image
 * pixels, returned in reading order. Recogniser per-step top indices are decoded against a
 * dictionary that has a blank at index 0. Recognised observations, in normalised coordinates, are
 * then grouped into rows and joined left to right.
 */
package com.quaririo.zhengdian.data.ocr

import com.quaririo.zhengdian.domain.PickupCode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object OcrPostProcessor {

    /**
     * The larger side is scaled down to maxSide, and small images are never scaled up. Each side
     * is then rounded to the nearest multiple of 32, with 32 as the minimum. For example, 1280x720
     * gives a scale of 0.5; 360/32 = 11.25 rounds to 11, so the result is (640, 352).
     */
    fun computeDetResize(srcW: Int, srcH: Int, maxSide: Int = 640): Pair<Int, Int> {
        require(srcW > 0 && srcH > 0)
        require(maxSide >= 32)
        val shortest = max(srcW, srcH)
        val scale = if (shortest <= maxSide) 1f else maxSide.toFloat() / shortest
        // Detector input sides must be multiples of 32.
        var dw = max(32, (srcW * scale / 32f).roundToInt() * 32)
        var dh = max(32, (srcH * scale / 32f).roundToInt() * 32)
        return dw to dh
    }

    /**
     * probMap is read row-major as mapW by mapH cells. Each returned box is in source pixels, with
     * left/top inclusive and right/bottom exclusive.
     */
    fun extractTextBoxes(
        probMap: FloatArray,
        mapW: Int,
        mapH: Int,
        srcW: Int,
        srcH: Int,
        thresh: Float = 0.30f,
        boxThresh: Float = 0.48f,
        unclipRatio: Float = 1.60f,
        maxBoxes: Int = 48,
    ): List<OcrBox> {
        if (mapW <= 0 || mapH <= 0 || srcW <= 0 || srcH <= 0) return emptyList()
        if (probMap.size < mapW * mapH) return emptyList()

        // A cell is marked visited when it is enqueued, not when it is dequeued, so it can enter
        // the queue at most once. That is why a queue of mapW*mapH cells cannot overflow. The
        // queue is reused for every component because qh and qt restart at zero.
        val visited = BooleanArray(mapW * mapH)
        val queue = IntArray(mapW * mapH)
        val boxes = mutableListOf<OcrBox>()
        val sx = srcW / mapW.toFloat()
        val sy = srcH / mapH.toFloat()
        // Index i of dx and dy gives one of the eight neighbour offsets.
        val dx = intArrayOf(-1, 0, 1, -1, 1, -1, 0, 1)
        val dy = intArrayOf(-1, -1, -1, 0, 0, 1, 1, 1)

        fun tryPush(idx: Int, size: Int): Int {
            queue[size] = idx
            visited[idx] = true
            return size + 1
        }

        for (y in 0 until mapH) {
            val row = y * mapW
            for (x in 0 until mapW) {
                val root = row + x
                if (visited[root] || probMap[root] < thresh) continue

                // Breadth-first flood fill over the 8-connected component above the threshold.
                var qh = 0
                var qt = 0
                qt = tryPush(root, qt)

                var minX = x
                var maxX = x
                var minY = y
                var maxY = y
                var count = 0
                var sum = 0.0

                while (qh < qt) {
                    val idx = queue[qh++]
                    val ix = idx % mapW
                    val iy = idx / mapW
                    count++
                    sum += probMap[idx]

                    if (ix < minX) minX = ix
                    if (ix > maxX) maxX = ix
                    if (iy < minY) minY = iy
                    if (iy > maxY) maxY = iy

                    for (i in dx.indices) {
                        val nx = ix + dx[i]
                        val ny = iy + dy[i]
                        if (nx !in 0 until mapW || ny !in 0 until mapH) continue
                        val nidx = ny * mapW + nx
                        if (!visited[nidx] && probMap[nidx] >= thresh) {
                            qt = tryPush(nidx, qt)
                        }
                    }
                }

                val pw = maxX - minX + 1
                val ph = maxY - minY + 1
                // This drops specks: components with fewer than 10 cells, or with a bounding box
                // under 3 cells on either side.
                if (count < 10 || pw < 3 || ph < 3) continue

                // The score is the mean probability over the component's own cells, not over its
                // bounding box.
                val score = (sum / count).toFloat()
                if (score < boxThresh) continue

                // Unclip: grow the box, more along the text direction than across it.
                val area = count.toFloat()
                val perimeter = (pw + ph) * 2f
                val expand = (area * unclipRatio / perimeter)
                val isVertical = ph > pw * 1.5f
                val expDx = if (isVertical) {
                    (expand * 1.10f).coerceIn(1.5f, max(2f, pw * 0.62f))
                } else {
                    max(expand * 1.45f, ph * 0.65f).coerceAtLeast(2f)
                }
                val expDy = if (isVertical) {
                    max(expand * 1.45f, pw * 0.65f).coerceAtLeast(2f)
                } else {
                    (expand * 1.10f).coerceIn(1.5f, max(2f, ph * 0.62f))
                }

                // Cell coordinates are mapped to pixels through sx and sy. The +1 on maxX and maxY
                // makes the far edges exclusive. The clamps keep right > left and bottom > top
                // inside the image.
                val left = ((minX - expDx) * sx).roundToInt().coerceIn(0, srcW - 1)
                val top = ((minY - expDy) * sy).roundToInt().coerceIn(0, srcH - 1)
                val right = (((maxX + 1) + expDx) * sx).roundToInt().coerceIn(left + 1, srcW)
                val bottom = (((maxY + 1) + expDy) * sy).roundToInt().coerceIn(top + 1, srcH)
                if (right - left < 6 || bottom - top < 6) continue

                boxes += OcrBox(left, top, right, bottom, score)
            }
        }

        // Boxes are sorted before truncation, so maxBoxes keeps the topmost boxes rather than the
        // highest-scoring ones.
        return boxes
            .sortedWith(compareBy<OcrBox> { it.top }.thenBy { it.left })
            .take(maxBoxes)
    }

    /**
     * The blank is at index 0, the raw lines take indices 1..n, and a space is at n+1;
     * decodeCtcGreedy treats index 0 as blank.
     */
    fun buildDictionary(rawLines: List<String>): List<String> {
        val dict = ArrayList<String>(rawLines.size + 2)
        dict += ""
        dict += rawLines
        dict += " "
        return dict
    }

    fun decodeCtcGreedy(
        topIndices: IntArray,
        topProbs: FloatArray,
        steps: Int,
        dictionary: List<String>,
        minConfidence: Float = 0.50f,
    ): Pair<String, Float>? {
        // Decoding stops at the shortest of steps and the two arrays.
        val usableSteps = min(steps, min(topIndices.size, topProbs.size))
        if (usableSteps <= 0 || dictionary.isEmpty()) return null

        // Greedy CTC: skip blanks (index 0) and repeats of the previous step.
        val sb = StringBuilder()
        var previousIndex = -1
        var confSum = 0.0
        var kept = 0

        for (i in 0 until usableSteps) {
            val index = topIndices[i]
            // A blank sets previousIndex to 0, so the same index on both sides of a blank is
            // emitted twice. For example, [3,3,0,3] appends dictionary[3] twice.
            if (index == 0 || index == previousIndex) {
                previousIndex = index
                continue
            }
            previousIndex = index
            // An out-of-range index adds nothing, but it still counts as the previous index for
            // repeat skipping.
            if (index !in dictionary.indices) continue
            sb.append(dictionary[index])
            confSum += topProbs[i]
            kept++
        }

        // trim removes leading and trailing spaces. The confidence still averages every kept step,
        // including characters removed by trim.
        val text = sb.toString().trim()
        if (text.isBlank() || kept == 0) return null
        val conf = (confSum / kept).toFloat()
        if (conf < minConfidence) return null
        return text to conf
    }

    fun mergeObservationsToLines(items: List<OcrObservation>): List<PickupCode.Line> {
        if (items.isEmpty()) return emptyList()

        class RowGroup(
            val items: MutableList<OcrObservation>,
            var minX: Double,
            var maxX: Double,
            var minY: Double,
            var maxY: Double,
        ) {
            val width: Double get() = (maxX - minX).coerceAtLeast(0.0)
            val height: Double get() = (maxY - minY).coerceAtLeast(0.0)
            val midY: Double get() = (minY + maxY) * 0.5
        }

        // Items whose midYNorm values differ by no more than 1e-4 are ordered by leftNorm instead.
        val sorted = items.sortedWith { a, b ->
            if (abs(a.midYNorm - b.midYNorm) > 1e-4) a.midYNorm.compareTo(b.midYNorm)
            else a.leftNorm.compareTo(b.leftNorm)
        }

        val rows = mutableListOf<RowGroup>()
        for (obs in sorted) {
            // Vertical observations never join or host other observations.
            val obsVertical = obs.heightNorm > obs.widthNorm * 1.55
            // Each observation joins the first row, in creation order, that accepts it; otherwise
            // it starts a new row.
            val row = if (obsVertical) null else rows.firstOrNull { r ->
                if (r.items.any { it.heightNorm > it.widthNorm * 1.55 }) return@firstOrNull false
                val h = min(obs.heightNorm, r.height)
                // Example: an observation height of 0.04 and a row height of 0.05 give h = 0.04,
                // so the tolerance is max(0.018, 0.022) = 0.022.
                val sameBand = abs(obs.midYNorm - r.midY) < max(0.018, h * 0.55)
                val xOverlap = r.items.any { other ->
                    val inter = max(
                        0.0,
                        min(obs.rightNorm, other.rightNorm) - max(obs.leftNorm, other.leftNorm),
                    )
                    // Example: spans 0.10–0.30 and 0.25–0.50 intersect by 0.05, which reaches 25%
                    // of the narrower width, 0.20. They count as overlapping, so the row is
                    // rejected.
                    inter >= min(obs.widthNorm, other.widthNorm) * 0.25
                }
                sameBand && !xOverlap
            }
            if (row == null) rows += RowGroup(
                items = mutableListOf(obs),
                minX = obs.leftNorm,
                maxX = obs.rightNorm,
                minY = obs.topNorm,
                maxY = obs.topNorm + obs.heightNorm,
            )
            else {
                row.items += obs
                row.minX = min(row.minX, obs.leftNorm)
                row.maxX = max(row.maxX, obs.rightNorm)
                row.minY = min(row.minY, obs.topNorm)
                row.maxY = max(row.maxY, obs.topNorm + obs.heightNorm)
            }
        }

        // Each row joins its items left to right with single spaces. It passes its tallest item's
        // heightNorm as both the second and third arguments.
        return rows.map { row ->
            val rowItems = row.items.sortedBy { it.leftNorm }
            val text = rowItems.joinToString(" ") { it.text }
            val h = rowItems.maxOfOrNull { it.heightNorm } ?: 0.0
            PickupCode.Line(text, h, h)
        }
    }
}
