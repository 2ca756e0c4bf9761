/*
 * Draws one page of a share-card carousel, scaled and faded by its distance from the pager's
 * scroll position. The page shows a spinner until its style's rendered bitmap is available, then
 * shows the card. The card is sized to fit the display bounds at its own aspect ratio. It sits in
 * a shadow box whose outline is a notched ticket or a rounded rectangle, and whose shadow deepens
 * as the page comes into focus. Tapping a page that is not current animates the pager to it on the
 * caller's scope.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun PagerScope.ShareCardPagerPage(
    page: Int,
    styles: List<ShareCardStyle>,
    pagerState: PagerState,
    renderedCards: SnapshotStateMap<ShareCardStyle, ShareCardRenderedOutput>,
    scope: CoroutineScope,
    displayCardW: Dp,
    maxCardH: Dp,
    isDark: Boolean,
    colors: ZhengdianColors,
) {
    val style = styles[page]
    val isActive = page == pagerState.currentPage
    // Signed distance between this page and the pager's current scroll position
    val distFromCenter = pagerState.currentPage - page + pagerState.currentPageOffsetFraction
    // With currentPage 3, this page 2 and an offset fraction of 0.25, the distance is 1.25; the
    // metrics derived from it drive scale, alpha and, inverted below, the shadow's focus.
    val metrics = ShareCardLayoutMath.computeCarouselFocusMetrics(distFromCenter)
    // Inverted so that a larger value means more in focus, which is the convention
    // ShareCardPreviewShadowBox uses for its elevation.
    val focusDistance = 1f - metrics.focusDistance
    // The map is snapshot state, so this page recomposes and swaps the spinner for the card once
    // the output for its style is put in.
    val rendered = renderedCards[style]
    val styleLabel = stringResource(style.labelRes)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                scaleX = metrics.scale
                scaleY = metrics.scale
                alpha = metrics.alpha
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !isActive,
            ) { scope.launch { pagerState.animateScrollToPage(page) } }
            .semantics { contentDescription = styleLabel },
        contentAlignment = Alignment.Center,
    ) {
        // A recycled bitmap cannot be drawn, so it is treated like a missing one and the spinner
        // shows instead.
        if (rendered != null && !rendered.bitmap.isRecycled) {
            // The smaller dp-per-point factor fits both bounds and keeps the aspect ratio: a 300
            // by 500 dp box and a 332 by 600 pt card give min(0.904, 0.833) = 0.833, so the card
            // is about 277 by 500 dp.
            val dpPerPt = min(
                displayCardW.value / rendered.widthPt,
                maxCardH.value / rendered.heightPt,
            )
            val cardWidth = (rendered.widthPt * dpPerPt).dp
            val cardHeight = (rendered.heightPt * dpPerPt).dp
            ShareCardPreviewShadowBox(
                style = style,
                ticketNotchYRatio = rendered.ticketNotchYRatio,
                isDark = isDark,
                focusDistance = focusDistance,
                cardSize = Modifier.size(cardWidth, cardHeight),
            ) {
                ShareCardPreviewContent(
                    rendered = rendered,
                    accessibilityDescription = styleLabel,
                )
            }
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = colors.accent,
                strokeWidth = 2.5.dp,
            )
        }
    }
}

/**
 * The card's outline with a shadow that deepens as the page comes into focus ([focusDistance] 1
 * is centred). A ticket keeps its side notches at [ticketNotchYRatio] of its height.
 */
@Composable
internal fun ShareCardPreviewShadowBox(
    style: ShareCardStyle,
    ticketNotchYRatio: Float?,
    isDark: Boolean,
    focusDistance: Float,
    cardSize: Modifier,
    content: @Composable () -> Unit,
) {
    // Remembered per style and notch ratio, so the shape is only recreated when either changes; a
    // ticket without a notch ratio falls back to the plain rounded outline.
    val shape = remember(style, ticketNotchYRatio) {
        if (style == ShareCardStyle.TICKET && ticketNotchYRatio != null) {
            GenericShape { size, _ ->
                // Card units are points of the 332 pt design width.
                val ptToPx = size.width / ShareCardTemplatesRenderer.DESIGN_WIDTH_PT
                // Corner and notch radii share one point-to-pixel factor, so a 664 px wide card
                // gets 2 px per point, while the notch height follows the ratio.
                addPath(
                    ShareCardTemplatesRenderer.buildTicketCardPath(
                        width = size.width,
                        height = size.height,
                        cornerRadius = ShareCardTemplatesRenderer.TICKET_CORNER_RADIUS_PT * ptToPx,
                        notchRadius = ShareCardTemplatesRenderer.TICKET_NOTCH_RADIUS_PT * ptToPx,
                        notchY = size.height * ticketNotchYRatio,
                    ).asComposePath(),
                )
            }
        } else {
            RoundedCornerShape(6.dp)
        }
    }
    // Elevation runs from 2 dp out of focus to 12 dp when centred, or 7 dp halfway; the dark theme
    // doubles the shadow alpha so the shadow stays visible.
    Box(
        modifier = cardSize.shadow(
            elevation = (2f + 10f * focusDistance).dp,
            shape = shape,
            ambientColor = Color.Black.copy(alpha = if (isDark) 0.5f else 0.25f),
            spotColor = Color.Black.copy(alpha = if (isDark) 0.5f else 0.25f),
        ),
    ) {
        content()
    }
}

/** The rendered card image, filling its box. */
@Composable
internal fun ShareCardPreviewContent(
    rendered: ShareCardRenderedOutput,
    accessibilityDescription: String,
) {
    // FillBounds stretches the bitmap to the box, which keeps its proportions only because the
    // caller sized the box from the rendered output's point dimensions.
    Image(
        bitmap = rendered.bitmap.asImageBitmap(),
        contentDescription = accessibilityDescription,
        contentScale = ContentScale.FillBounds,
        modifier = Modifier.fillMaxSize(),
    )
}
