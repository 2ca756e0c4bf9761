/*
 * Shows a share sheet's poster preview as a horizontal pager of template cards, sized from the
 * outer constraints. When there is more than one template, a caption for the active template and a
 * row of tappable page dots sit below it. Card size is computed once per composition from the
 * container. Each page then scales its card by a progress factor based on its distance from the
 * current page. Each card reports its rendered output into the shared renderedPosters map, and the
 * aspect ratio stored there replaces the per-template default on later compositions.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

/** Poster preview pager; with several templates, the active label and page dots are shown below it. */
@Composable
internal fun BoxWithConstraintsScope.CollectionPosterShareSheetContent(
  templates: List<CollectionPosterTemplate>,
  pagerState: PagerState,
  renderedPosters: SnapshotStateMap<CollectionPosterTemplate, CollectionPosterRenderedOutput>,
  coroutineScope: CoroutineScope,
  isDark: Boolean,
  colors: ZhengdianColors,
  activeTemplate: CollectionPosterTemplate,
  typography: ShikeTypography,
) {
  val containerWidthDp = maxWidth.value
  val containerHeightDp = maxHeight.value
  // Card width is the container width minus 52, clamped to 264..368: a 400 container gives 348, a
  // 300 container gives 264, a 500 container gives 368.
  val cardWidthDp = (containerWidthDp - 52f).coerceAtLeast(264f).coerceAtMost(368f)
  // This centres the card and leaves the neighbouring pages a visible margin, with a floor of 16;
  // for example a 400 container with a 348 card gives 26.
  val sideInsetDp = ((containerWidthDp - cardWidthDp) / 2f).coerceAtLeast(16f)
  // This reserves height for the caption and dot row only when that row is drawn below.
  val indicatorHeightDp = if (templates.size > 1) 52f else 8f
  // With a 500 high container and several templates, cards may be at most 500 - 52 - 12 = 436
  // high, and never less than 160.
  val maxCardHeightDp = (containerHeightDp - indicatorHeightDp - 12f).coerceAtLeast(160f)

  Column(
    modifier = Modifier
      .fillMaxSize()
      .padding(top = 4.dp, bottom = 6.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center,
  ) {
    // The weight lets the pager take whatever height the indicator row leaves. Swiping is disabled
    // when there is only one template. Up to two pages on either side stay composed beyond the
    // viewport.
    HorizontalPager(
      state = pagerState,
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f),
      contentPadding = PaddingValues(horizontal = sideInsetDp.dp),
      beyondViewportPageCount = 2,
      pageSpacing = 16.dp,
      verticalAlignment = Alignment.CenterVertically,
      userScrollEnabled = templates.size > 1,
    ) { page ->
      val pageOffset = (
        (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction
      ).absoluteValue.coerceIn(0f, 1f)
      // The current page gets 1. A page one step away would get 0.48 but is clamped to 0.50, so
      // neighbours show at half size. A page halfway through a swipe gets 0.74.
      val progress = (1f - pageOffset * 0.52f).coerceIn(0.50f, 1f)
      BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
      ) {
        // These are the single page's constraints, which are the pager's size less the horizontal
        // content padding.
        val pageWidthDp = maxWidth.value
        val pageHeightDp = maxHeight.value
        val template = templates[page]
        val rendered = renderedPosters[template]
        // A rendered aspect ratio wins over the fallback. The when must name every template, so
        // adding a template requires a branch here.
        val aspectRatio = rendered?.aspectRatio ?: when (template) {
          CollectionPosterTemplate.WallpaperFocus -> CollectionPosterAspectRatio.WideWallpaper
          CollectionPosterTemplate.QuietReference -> CollectionPosterAspectRatio.SocialLandscape
          CollectionPosterTemplate.FestivalPoster,
          CollectionPosterTemplate.ValentinePoster,
          CollectionPosterTemplate.ReleaseCover,
          CollectionPosterTemplate.MentionPoster,
          -> CollectionPosterAspectRatio.CompactFeature
        }
        // Height is width divided by the ratio, then capped to the available height and floored at
        // 120; a ratio of 1.5 with a 348 width gives 232.
        val cardHeightDp = (cardWidthDp / aspectRatio.value)
          .coerceAtMost(maxCardHeightDp)
          .coerceAtLeast(120f)
        // The row fills the page and centres the scaled card within it.
        Row(
          modifier = Modifier
            .width(pageWidthDp.dp)
            .height(pageHeightDp.dp),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Width and height are both multiplied by progress, so the card shrinks uniformly as its
          // page moves away from the centre.
          BoxWithConstraints(
            modifier = Modifier
              .width(cardWidthDp.dp * progress)
              .height(cardHeightDp.dp * progress),
            contentAlignment = Alignment.Center,
          ) {
            // The card is rendered from sample input. Its output is written to the snapshot map,
            // so readers of that map recompose and pick up the rendered aspect ratio.
            CollectionPosterRenderCard(
              template = template,
              input = collectionPosterSampleInput(),
              maxWidth = transitionDp(cardWidthDp.dp, progress),
              maxHeight = transitionDp(cardHeightDp.dp, progress),
              isDark = isDark,
              colors = colors,
              transitionProgress = progress,
              boxScope = this@BoxWithConstraints,
              onRendered = { output -> renderedPosters[template] = output },
            )
          }
        }
      }
    }

    // This block is shown under the same condition that reserved 52 of height above.
    if (templates.size > 1) {
      Spacer(Modifier.height(9.dp))
      Row(
        modifier = Modifier
          .heightIn(min = 32.dp)
          .padding(horizontal = 14.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The caption reads the activeTemplate parameter, not the pager's page.
        Text(
          text = stringResource(activeTemplate.labelRes),
          modifier = Modifier.padding(vertical = 2.dp),
          color = colors.inkDim,
          maxLines = 1,
          style = typography.caption.copy(
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
          ),
        )

        Row(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          templates.forEachIndexed { index, template ->
            val selected = index == pagerState.currentPage
            // Over 200 ms, the selected dot widens to a 16 pill and the others narrow back to 6.
            val indicatorWidth by animateDpAsState(
              targetValue = if (selected) 16.dp else 6.dp,
              animationSpec = tween(
                durationMillis = 200,
              ),
              label = "poster_dot_width",
            )
            val indicatorColor by animateColorAsState(
              targetValue = if (selected) {
                colors.accent
              } else {
                colors.inkFaint.copy(alpha = 0.38f)
              },
              animationSpec = tween(
                durationMillis = 200,
              ),
              label = "poster_dot_color",
            )
            val labelText = stringResource(template.labelRes)
            // This is remembered per dot so the click handling keeps one interaction source across
            // recompositions; with indication null, no ripple is drawn.
            val dotInteractionSource = remember {
              MutableInteractionSource()
            }
            // The lambda is keyed on scope, state and index, so it is rebuilt only when one of
            // these changes. The scroll runs on the caller's scope because animateScrollToPage
            // suspends.
            val onDotClick: () -> Unit = remember(coroutineScope, pagerState, index) {
              {
                coroutineScope.launch {
                  pagerState.animateScrollToPage(index)
                }
              }
            }
            // The vertical padding enlarges the tap area beyond the 6 high dot. The semantics give
            // screen readers the template's label.
            Box(
              modifier = Modifier
                .clickable(
                  interactionSource = dotInteractionSource,
                  indication = null,
                  onClick = onDotClick,
                )
                .padding(vertical = 6.dp)
                .semantics { contentDescription = labelText },
              contentAlignment = Alignment.Center,
            ) {
              Box(
                modifier = Modifier
                  .size(indicatorWidth, 6.dp)
                  .clip(CircleShape)
                  .background(indicatorColor),
              )
            }
          }
        }
      }
    }
  }
}
