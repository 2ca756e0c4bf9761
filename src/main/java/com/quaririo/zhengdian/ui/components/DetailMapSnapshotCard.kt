/*
 * Shows a fixed-height card with a map snapshot of the given coordinates, rendered in the app's
 * Shike style, with a pin badge over its centre. A cache key built from theme, language, zoom and
 * coordinates picks a cached bitmap or starts a render through DetailMapSnapshotLoader. The result
 * drives a three-way UI state: Loading shows a faded grid, Ready shows the bitmap, and
 * OfflineFallback shows the grid with a coordinate label. The render snapshotter is held in an
 * AtomicReference, so disposal can cancel it.
 */
package com.quaririo.zhengdian.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.map.ShikeMapStyleLoader
import com.quaririo.zhengdian.ui.screens.formatCoordinateStamp
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.util.concurrent.atomic.AtomicReference

/**
 * 本地 Shike 样式地图快照，中心固定 Pin；快照不可用时显示网格背景与经纬度字条。
 */
@Composable
fun DetailMapSnapshotCard(
    latitude: Double,
    longitude: Double,
    modifier: Modifier = Modifier,
    zoom: Double = 15.5
) {
    val context = LocalContext.current
    val config = LocalConfiguration.current
    val colors = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    // Keyed on context and configuration, so a locale change recomputes the language code, which
    // then yields a new cache key and a fresh render.
    val languageCode = remember(context, config) {
        ShikeMapStyleLoader.resolveContractLanguageCode(context)
    }
    val cardShape = RoundedCornerShape(16.dp)
    val innerShape = RoundedCornerShape(12.dp)
    val contentDesc = stringResource(R.string.label_location)
    val coordLabel = remember(latitude, longitude) {
        formatCoordinateStamp(latitude, longitude)
    }
    // Every input that changes the rendered image is in this key. The reference, the UI state and
    // both effects below are keyed on it, so a change in any input resets all of them together.
    val cacheKey = remember(isDark, languageCode, zoom, latitude, longitude) {
        DetailMapSnapshotLoader.cacheKey(isDark, languageCode, zoom, latitude, longitude)
    }
    // A new reference per key keeps a new render from sharing a slot with the snapshotter of the
    // previous key, which is being cancelled.
    val snapshotterRef = remember(cacheKey) {
        AtomicReference<org.maplibre.android.snapshotter.MapSnapshotter>(null)
    }
    // A cache hit starts the card directly in Ready with no loading flash. A recycled bitmap can't
    // be drawn, so it counts as a miss and the card starts in Loading.
    val uiState = remember(cacheKey) {
        val cached = DetailMapSnapshotLoader.getCachedSnapshot(cacheKey)
        mutableStateOf<MapSnapshotUiState>(
            if (cached != null && !cached.isRecycled) MapSnapshotUiState.Ready(cached)
            else MapSnapshotUiState.Loading
        )
    }

    // Cancel any in-flight snapshot render when the key changes or the card leaves composition.
    DisposableEffect(cacheKey) {
        // getAndSet(null) clears the slot as it reads it, so each stored snapshotter is cancelled
        // at most once. runCatching keeps a failing cancel from throwing out of disposal.
        onDispose {
            snapshotterRef.getAndSet(null)?.let { s ->
                runCatching { s.cancel() }
            }
        }
    }

    LaunchedEffect(cacheKey) {
        // A cache hit needs no render. This check relies on the state having been created from the
        // cache for the same key.
        if (uiState.value is MapSnapshotUiState.Ready) return@LaunchedEffect
        // The loader gets the reference to hold whichever snapshotter it is running, so the
        // onDispose above can cancel it.
        val bmp = DetailMapSnapshotLoader.loadOrRenderSnapshot(
            context = context,
            latitude = latitude,
            longitude = longitude,
            zoom = zoom,
            isDark = isDark,
            languageCode = languageCode,
            activeSnapshotterRef = snapshotterRef
        )
        // A null or recycled result falls back to the offline view. Nothing retries until the
        // cache key changes.
        uiState.value = if (bmp != null && !bmp.isRecycled) MapSnapshotUiState.Ready(bmp)
        else MapSnapshotUiState.OfflineFallback
    }

    // The surface colour shows as a border frame around the inner box, because the inner box is
    // padded by 6dp.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                shape = cardShape,
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow,
                elevation = 4.dp
            )
            .semantics { contentDescription = contentDesc },
        color = colors.border,
        shape = cardShape
    ) {
        // Fixed 180dp height and clipping to the inner rounded shape keep every state the same
        // size, so switching between them doesn't shift the layout.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(6.dp)
                .height(180.dp)
                .clip(innerShape)
                .background(colors.card),
            contentAlignment = Alignment.Center
        ) {
            when (val state = uiState.value) {
                is MapSnapshotUiState.Ready -> {
                    // Crop fills the whole box whatever the bitmap's aspect ratio, so the centre
                    // of the bitmap stays under the centred pin.
                    Image(
                        bitmap = state.bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    CenterMapPinBadge()
                }

                MapSnapshotUiState.Loading -> {
                    MapJournalGridBackdrop(
                        color = colors.line.copy(alpha = 0.35f),
                        stepDp = 28.dp
                    )
                    // This box wraps only the badge and is itself centred by the outer box. The
                    // badge therefore stays centred, drawn at 65% opacity while loading.
                    Box(
                        modifier = Modifier.alpha(0.65f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        CenterMapPinBadge()
                    }
                    // Aligned to the top-end corner so the spinner doesn't cover the centre pin.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(10.dp)
                            .size(16.dp),
                        color = colors.inkDim,
                        strokeWidth = 1.8.dp
                    )
                }

                MapSnapshotUiState.OfflineFallback -> {
                    MapJournalGridBackdrop(
                        color = colors.line.copy(alpha = 0.42f),
                        stepDp = 28.dp
                    )
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CenterMapPinBadge()
                        // A blank label is skipped rather than drawn as an empty pill.
                        if (coordLabel.isNotBlank()) {
                            Text(
                                text = coordLabel,
                                style = type.caption,
                                color = colors.inkDim,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(colors.paper.copy(alpha = 0.88f))
                                    .border(0.8.dp, colors.line, CircleShape)
                                    .padding(horizontal = 10.dp, vertical = 4.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws grid lines every stepDp across the canvas, starting one step in from the top and left
 * edges. Example: a 300px-wide canvas with a 56px step gets vertical lines at 56, 112, 168, 224
 * and 280. A line is drawn only while its position is strictly less than the width or height, so
 * no line sits on the right or bottom edge.
 */
@Composable
private fun MapJournalGridBackdrop(
    color: Color,
    stepDp: Dp = 28.dp
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val stepPx = stepDp.toPx()
        var x = stepPx
        while (x < size.width) {
            drawLine(
                color = color,
                start = Offset(x, 0f),
                end = Offset(x, size.height),
                strokeWidth = 1f
            )
            x += stepPx
        }
        var y = stepPx
        while (y < size.height) {
            drawLine(
                color = color,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = 1f
            )
            y += stepPx
        }
    }
}

/**
 * Draws a 30dp white disc with a shadow. The second clip, after 2.5dp padding, leaves a white ring
 * around an accent-coloured inner disc that holds the location icon.
 */
@Composable
private fun CenterMapPinBadge() {
    val colors = ZhengdianTheme.colors
    Box(
        modifier = Modifier
            .size(30.dp)
            .shadow(3.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.3f), spotColor = Color.Black.copy(alpha = 0.3f))
            .clip(CircleShape)
            .background(Color.White)
            .padding(2.5.dp)
            .clip(CircleShape)
            .background(colors.accent),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Filled.LocationOn,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    }
}

/**
 * The card's three mutually exclusive display states. Only Ready carries data: the bitmap to draw.
 */
private sealed interface MapSnapshotUiState {
    data object Loading : MapSnapshotUiState
    data class Ready(val bitmap: Bitmap) : MapSnapshotUiState
    data object OfflineFallback : MapSnapshotUiState
}
