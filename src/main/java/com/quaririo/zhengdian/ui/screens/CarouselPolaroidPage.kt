/*
 * Renders one page of a polaroid carousel, shrinking and fading each page by its distance from the
 * pager's scroll position so the centred card stands out. Reading the pager state here ties scale
 * and alpha to the live scroll, and the card is drawn at a fixed width.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import java.io.File
import kotlin.math.absoluteValue

private class CarouselPolaroidPage(
    private val items: List<EntryWithPhotos>,
    private val pagerState: PagerState,
    private val resolvePhoto: (String) -> File,
    private val onEntryClick: (String) -> Unit,
    private val cardWidth: Dp,
) : @Composable PagerScope.(Int) -> Unit {
    @Composable
    override fun invoke(pagerScope: PagerScope, page: Int) {
        val item = items[page]
        // Distance in pages from the scroll position: currentPage 3 with fraction 0.25 gives 0.25
        // for page 3 and 0.75 for page 4.
        val pageOffset = (pagerState.currentPage - page + pagerState.currentPageOffsetFraction).absoluteValue
        // The clamp keeps pages more than one away at the minimum: page 5 above gives 1.75,
        // clamped to 1, so scale 0.9 and alpha 0.72.
        val scale = lerp(1f, 0.9f, pageOffset.coerceIn(0f, 1f))
        val alpha = lerp(1f, 0.72f, pageOffset.coerceIn(0f, 1f))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 10.dp)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    this.alpha = alpha
                },
            contentAlignment = Alignment.Center,
        ) {
            MonthPolaroidCard(
                item = item,
                resolvePhoto = resolvePhoto,
                dense = false,
                onClick = { onEntryClick(item.entry.id) },
                modifier = Modifier.width(cardWidth),
            )
        }
    }
}
