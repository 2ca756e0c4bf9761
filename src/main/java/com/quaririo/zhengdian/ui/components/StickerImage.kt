/*
 * Renders a sticker image from a file with an outline and shadow, and shows a faint icon instead
 * when the file is missing or empty. It measures the available box and rounds that size into a
 * pixel bucket. It then builds a string key from the file's path, modification time and length,
 * the bucket, the outline width and both colors. The key is first looked up with
 * StickerBakeCache.get; on a miss, a LaunchedEffect calls bakeOrGet on the cache's dispatcher and
 * stores the result in state, which recomposes. Until a usable bitmap exists, Coil's AsyncImage
 * draws the raw file.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun StickerImage(
    file: File?,
    contentDescription: String,
    modifier: Modifier = Modifier,
    outline: Dp = 2.dp,
    outlineColor: Color = ZhengdianTheme.colors.border,
    iconSize: Dp = 20.dp,
) {
    val colors = ZhengdianTheme.colors
    // A file counts as valid only if it is non-null, a regular file and has a nonzero length; the
    // check reruns only when the file argument changes.
    val validFile = remember(file) { file?.takeIf { it.isFile && it.length() > 0L } }
    if (validFile == null) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Outlined.Restaurant,
                contentDescription = contentDescription,
                modifier = Modifier.size(iconSize),
                tint = colors.inkFaint,
            )
        }
        return
    }

    val density = LocalDensity.current
    // Colors become ARGB ints so they can go into both the cache key and the bake call.
    val outlineArgb = outlineColor.toArgb()
    val shadowArgb = colors.softShadow.toArgb()

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // Uses the larger of the two bounds, with 256.dp for an unbounded side. For example,
        // 100×150 px gives 150, and 150 + 31 = 181, 181 / 32 = 5, 5 × 32 = 160, which lies within
        // 64..1024.
        val boxPx = max(
            if (constraints.hasBoundedWidth) constraints.maxWidth else with(density) { 256.dp.roundToPx() },
            if (constraints.hasBoundedHeight) constraints.maxHeight else with(density) { 256.dp.roundToPx() },
        )
        // Round up to a multiple of 32 px so nearby sizes share one baked bitmap.
        val bucketedTargetPx = ((boxPx + 31) / 32 * 32).coerceIn(64, 1024)
        // The outline is never thinner than 1 px, even when it is set to 0.dp.
        val outlinePx = with(density) { outline.toPx().coerceAtLeast(1f) }
        val shadowOffsetYPx = with(density) { 2.5.dp.toPx() }
        val shadowBlurPx = with(density) { 5.dp.toPx() }

        // The key changes whenever the file or any bake parameter changes.
        val cacheKey = remember(
            validFile.absolutePath,
            validFile.lastModified(),
            validFile.length(),
            bucketedTargetPx,
            outlinePx.roundToInt(),
            outlineArgb,
            shadowArgb,
        ) {
            "${validFile.absolutePath}|${validFile.lastModified()}|${validFile.length()}|" +
                "$bucketedTargetPx|${outlinePx.roundToInt()}|$outlineArgb|$shadowArgb"
        }

        // The state is seeded from the cache, so a hit draws at once; the state is recreated
        // whenever the key changes.
        val bitmapState = remember(cacheKey) { mutableStateOf(StickerBakeCache.get(cacheKey)) }
        LaunchedEffect(cacheKey) {
            // Skips baking when the cache already supplied a bitmap.
            if (bitmapState.value != null) return@LaunchedEffect
            // Baking runs on the cache's dispatcher rather than the caller's; the effect is
            // cancelled if the key changes or the composable leaves composition.
            val baked = withContext(StickerBakeCache.dispatcher) {
                StickerBakeCache.bakeOrGet(
                    cacheKey = cacheKey,
                    file = validFile,
                    targetPx = bucketedTargetPx,
                    outlinePx = outlinePx,
                    outlineColorArgb = outlineArgb,
                    shadowColorArgb = shadowArgb,
                    shadowOffsetYPx = shadowOffsetYPx,
                    shadowBlurPx = shadowBlurPx,
                )
            }
            bitmapState.value = baked
        }

        val ready = bitmapState.value
        // A recycled Bitmap cannot be drawn, so that case falls through to the raw-file path just
        // like a null result.
        if (ready != null && !ready.isRecycled) {
            Image(
                bitmap = ready.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Coil draws the unbaked file while baking is pending or has returned null, inset by
            // the outline width plus 4.dp.
            AsyncImage(
                model = validFile,
                contentDescription = contentDescription,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(outline + 4.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
