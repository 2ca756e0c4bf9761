/*
 * Lays out the share-card preview area: it takes the remaining height of the parent column, sizes
 * a card from the space available, and shows one pager page per style with that style's rendered
 * output looked up in the shared snapshot map. When there is more than one style, a row below the
 * pager shows the label of the caller-supplied activeStyle and one dot per style. The dots
 * highlight pagerState.currentPage, and tapping a dot scrolls the same pagerState through a
 * coroutine launched in pageScope.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.map.ShareLocationQr
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.ui.components.PresentFullscreenModal
import com.quaririo.zhengdian.ui.theme.PaperBackground
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.withContext
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp

import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must be called inside a Column, because the weight modifier below comes from ColumnScope and
 * needs a parent that distributes height.
 */
@Composable
private fun ColumnScope.ShareCardSheetContent(
    styles: List<ShareCardStyle>,
    pagerState: PagerState,
    activeStyle: ShareCardStyle,
    isDark: Boolean,
    colors: ZhengdianColors,
    renderedCards: SnapshotStateMap<ShareCardStyle, ShareCardRenderedOutput>,
    typography: ShikeTypography,
    pageScope: CoroutineScope,
) {
    /**
     * 预览卡片尺寸随可用宽高自适应。
     */
    BoxWithConstraints(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
    ) {
        val availableWidth = maxWidth
        val availableHeight = maxHeight
        // The card is the available width minus 56dp, kept between 264dp and 348dp. For example,
        // 360dp becomes 304dp, 300dp is raised to 264dp, and 500dp is capped at 348dp.
        val cardWidth = min(max(264.dp, availableWidth - 56.dp), 348.dp)
        // Centers the card by padding each side with half the leftover width, but never less than
        // 16dp. For example, 360dp wide gives (360−304)/2 = 28dp, while 280dp wide would give 8dp
        // and is raised to 16dp.
        val cardHorizontalPadding = max(
            16.dp,
            (availableWidth - cardWidth) / 2f,
        )
        // 多页时为下方的样式名和指示点留出高度
        val cardHeight = (availableHeight - (if (styles.size > 1) 52.dp else 8.dp) - 12.dp)
            .coerceAtLeast(160.dp)
        // The 4dp top and 6dp bottom padding here are part of the height that cardHeight
        // subtracts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 4.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Keeping two pages composed beyond each side of the viewport lets neighbouring cards
            // be ready while swiping. Swiping is turned off when there is only one style.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(horizontal = cardHorizontalPadding),
                beyondViewportPageCount = 2,
                pageSpacing = 16.dp,
                verticalAlignment = Alignment.CenterVertically,
                userScrollEnabled = styles.size > 1,
            ) { page ->
                val style = styles[page]
                // The map lookup yields null for a style that has no rendered output yet, and that
                // null is passed on as is. Because renderedCards is a snapshot map, adding an
                // entry later recomposes the matching page.
                ShareCardStylePage(
                    style = style,
                    cardWidthDp = cardWidth,
                    cardHeightDp = cardHeight,
                    isDark = isDark,
                    colors = colors,
                    rendered = renderedCards[style],
                )
            }

            // The 9dp spacer and the label/dot row exist only for several styles, and they are
            // what the larger 52dp reserve in cardHeight makes room for.
            if (styles.size > 1) {
                Spacer(Modifier.height(9.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .heightIn(min = 32.dp)
                        .padding(horizontal = 14.dp, vertical = 2.dp),
                ) {
                    // The text follows activeStyle rather than the pager position, so it stays in
                    // step only as far as the caller keeps activeStyle aligned with pagerState.
                    Text(
                        text = stringResource(activeStyle.labelRes),
                        style = typography.caption.copy(
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 18.sp,
                        ),
                        color = colors.inkDim,
                        maxLines = 1,
                        modifier = Modifier.padding(vertical = 2.dp),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each dot reads pagerState.currentPage, so every dot recomposes when the
                        // page changes. The selected dot widens from 6dp to 16dp and changes
                        // colour, both over 200ms.
                        styles.forEachIndexed { index, style ->
                            val selected = index == pagerState.currentPage
                            val dotWidth by animateDpAsState(
                                targetValue = if (selected) 16.dp else 6.dp,
                                animationSpec = tween(durationMillis = 200),
                                label = "share_dot_width",
                            )
                            val dotColor by animateColorAsState(
                                targetValue = if (selected) {
                                    colors.accent
                                } else {
                                    // Unselected dots use the faint ink colour at 38% alpha.
                                    colors.inkFaint.copy(alpha = 0.38f)
                                },
                                animationSpec = tween(durationMillis = 200),
                                label = "share_dot_color",
                            )
                            val label = stringResource(style.labelRes)
                            // The click has no ripple indication, and the 6dp vertical padding
                            // makes the tap area 18dp tall around the 6dp dot. The semantics label
                            // gives each dot its style name for accessibility services.
                            Box(
                                modifier = Modifier
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                    ) {
                                        // animateScrollToPage is a suspend function and the click
                                        // callback is not, so the scroll runs in the coroutine
                                        // scope passed in. Its 260ms tween then moves currentPage,
                                        // which in turn animates the dots.
                                        pageScope.launch {
                                            pagerState.animateScrollToPage(
                                                page = index,
                                                animationSpec = tween(durationMillis = 260),
                                            )
                                        }
                                    }
                                    .padding(vertical = 6.dp)
                                    .semantics {
                                        contentDescription = label
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(width = dotWidth, height = 6.dp)
                                        .clip(CircleShape)
                                        .background(dotColor),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One pager page of the share sheet: [rendered] fitted into the card box of [cardWidthDp] by
 * [cardHeightDp], keeping its aspect ratio, or a spinner while it is not rendered yet.
 */
@Composable
private fun ShareCardStylePage(
    style: ShareCardStyle,
    cardWidthDp: Dp,
    cardHeightDp: Dp,
    isDark: Boolean,
    colors: ZhengdianColors,
    rendered: ShareCardRenderedOutput?,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (rendered != null && !rendered.bitmap.isRecycled) {
            val dpPerPt = kotlin.math.min(cardWidthDp.value / rendered.widthPt, cardHeightDp.value / rendered.heightPt)
            ShareCardPreviewShadowBox(
                style = style,
                ticketNotchYRatio = rendered.ticketNotchYRatio,
                isDark = isDark,
                focusDistance = 1f,
                cardSize = Modifier.size((rendered.widthPt * dpPerPt).dp, (rendered.heightPt * dpPerPt).dp),
            ) {
                ShareCardPreviewContent(rendered = rendered, accessibilityDescription = stringResource(style.labelRes))
            }
        } else {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = colors.accent, strokeWidth = 2.5.dp)
        }
    }
}


/**
 * The share sheet of an entry, shown full screen: one card per curated style in a pager, save and
 * share of the card in front, and the customize panel (theme, layout, photos, sticker, note, QR).
 * Every option change renders the cards again, the one in front first.
 */
@Composable
fun ShareCardSheet(
    entryWithPhotos: EntryWithPhotos,
    initialPage: Int,
    resolvePhotoFile: (String) -> File?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    val fontStyle = ZhengdianTheme.fontStyle
    val haptic = rememberShikeHaptic()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val locale = remember { ShareCardTemplatesRenderer.resolveAppLocale(context) }
    val entry = entryWithPhotos.entry
    val styles = ShareCardStyle.curatedEntries
    val pagerState = rememberPagerState(pageCount = { styles.size })
    // Read through a state: the modal host draws the content elsewhere, where a captured value can go stale.
    val activeStyle by remember { derivedStateOf { styles[pagerState.currentPage.coerceIn(0, styles.lastIndex)] } }
    val initial = remember(entry.id) { ShareCardLayoutMath.createInitialSelection(entryWithPhotos, initialPage) }
    val cardTheme = remember { mutableStateOf(if (isDark) ShareCardTheme.NIGHT else ShareCardTheme.DAY) }
    val layout = remember { mutableStateOf(initial.layout) }
    val selectedSingleId = remember { mutableStateOf(initial.selectedSingleId.orEmpty()) }
    val selectedCollageIds = remember { mutableStateOf(initial.selectedCollageIds) }
    val showSticker = remember { mutableStateOf(true) }
    val showNote = remember { mutableStateOf(true) }
    val preferredQrMode = remember { mutableStateOf(loadPreferredQrMode(context)) }
    val showingCustomizeSheet = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val saved = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    val decodedCupSticker = remember { mutableStateOf<Bitmap?>(null) }
    val resolvedPhotos = remember { mutableStateOf<List<ShareCardPhotoItem>?>(null) }
    val renderedCards = remember { mutableStateMapOf<ShareCardStyle, ShareCardRenderedOutput>() }
    val decodedPhotoCache = remember { HashMap<String, Bitmap>() }

    val allPhotos = entryWithPhotos.visiblePhotos.ifEmpty { entryWithPhotos.sortedPhotos }
    val activePhotos = ShareCardLayoutMath.resolveActivePhotos(
        allPhotos,
        layout.value,
        selectedSingleId.value,
        selectedCollageIds.value,
    )
    val activeSingleIndex = allPhotos.indexOfFirst { it.id == activePhotos.firstOrNull()?.id }.coerceAtLeast(0)
    val mealTitle = entry.title.trim()
    val placeLine = ShareCardLayoutMath.buildPlaceLine(entry.store, entry.city)
    val locationQrUrl = remember(entry) {
        ShareLocationQr.buildAmapMarkerUrl(entry.latitude, entry.longitude, entry.store, mealTitle)
    }
    val hasLocation = ShareCardLayoutMath.hasShareableLocation(placeLine, locationQrUrl)
    val effectiveQrMode = ShareCardLayoutMath.resolveEffectiveQrMode(preferredQrMode.value, hasLocation)
    // A pickup code or cup sticker, or only drink photos, make it a drink.
    val isDrinkEntry = !entry.pickupCode.isNullOrBlank() || !entry.pickupStickerFile.isNullOrBlank() ||
        (allPhotos.isNotEmpty() && allPhotos.all { it.foodCategory == FoodCategory.DRINK })
    val savedToastText = stringResource(R.string.msg_saved_to_photos)
    val saveFailedToastText = stringResource(R.string.err_save_retry)
    val shareChooserTitle = stringResource(R.string.action_share)

    LaunchedEffect(entry.pickupStickerFile) {
        decodedCupSticker.value = entry.pickupStickerFile?.let(resolvePhotoFile)?.let { file ->
            withContext(Dispatchers.IO) { ShareCupStickerDecoder(file).decode() }
        }
    }
    val activeIds = activePhotos.map { it.id }
    LaunchedEffect(activeIds) {
        resolvedPhotos.value = withContext(Dispatchers.IO) {
            SharePhotoResolver(activePhotos, resolvePhotoFile, decodedPhotoCache).resolve()
        }
    }
    LaunchedEffect(
        resolvedPhotos.value,
        cardTheme.value,
        layout.value,
        decodedCupSticker.value,
        showSticker.value,
        showNote.value,
        effectiveQrMode,
        fontStyle,
    ) {
        val photos = resolvedPhotos.value ?: return@LaunchedEffect
        // Any option change makes the previous save stale.
        saved.value = false
        for (style in listOf(activeStyle) + styles.filter { it != activeStyle }) {
            val renderer = ShareCardOutputRenderer(
                context, style, mealTitle, placeLine, entryWithPhotos, isDrinkEntry, photos, effectiveQrMode,
                locationQrUrl, fontStyle, locale, cardTheme, layout, decodedCupSticker, showSticker, showNote,
            )
            renderedCards[style] = withContext(Dispatchers.Default) { renderer.render() }
        }
    }
    // Only a real swipe, not the page at launch, clears the saved state.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }
            .distinctUntilChanged()
            .drop(1)
            .collect(ShareSavedCollector(haptic, saved))
    }
    DisposableEffect(Unit) {
        onDispose {
            renderedCards.clear()
            decodedPhotoCache.clear()
        }
    }

    PresentFullscreenModal(!isDark, onDismiss) {
        PaperBackground {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                Box(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 12.dp)) {
                    IconButton(onClick = { haptic(); onDismiss() }, modifier = Modifier.align(Alignment.CenterStart)) {
                        Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.close), tint = colors.ink)
                    }
                    Text(
                        stringResource(R.string.title_share_card),
                        modifier = Modifier.align(Alignment.Center),
                        style = typography.sectionTitle,
                        color = colors.ink,
                        maxLines = 1,
                    )
                    TextButton(
                        onClick = { haptic(); showingCustomizeSheet.value = true },
                        modifier = Modifier.align(Alignment.CenterEnd),
                    ) {
                        Text(stringResource(R.string.share_customize), style = typography.itemLabel, color = colors.ink)
                    }
                }
                ShareCardSheetContent(styles, pagerState, activeStyle, isDark, colors, renderedCards, typography, scope)
                // Save and share act on the card in front.
                val bitmap = renderedCards[activeStyle]?.bitmap?.takeIf { !it.isRecycled }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Button(
                        onClick = {
                            bitmap?.let {
                                haptic()
                                SaveCardAction(
                                    it, {}, scope, snackbarHostState, savedToastText, saveFailedToastText,
                                    saved, context, saving,
                                ).invoke()
                            }
                        },
                        enabled = bitmap != null && !saving.value && !saved.value,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.card, contentColor = colors.ink),
                    ) {
                        Text(stringResource(if (saved.value) R.string.share_img_saved else R.string.save_to_local))
                    }
                    Button(
                        onClick = {
                            bitmap?.let {
                                haptic()
                                ShareCardAction(
                                    it, {}, scope, context, mealTitle, saveFailedToastText, snackbarHostState,
                                    shareChooserTitle, sharing,
                                ).invoke()
                            }
                        },
                        enabled = bitmap != null && !sharing.value,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent),
                    ) {
                        Text(stringResource(R.string.action_share))
                    }
                }
            }
            SnackbarHost(
                snackbarHostState,
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 78.dp),
            ) { ShareCardSnackbar(it, colors, typography) }
            AnimatedVisibility(visible = showingCustomizeSheet.value, enter = fadeIn(), exit = fadeOut()) {
                ShareCardDismissScrim(showingCustomizeSheet)
            }
            AnimatedVisibility(
                visible = showingCustomizeSheet.value,
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
                modifier = Modifier.align(Alignment.BottomCenter),
            ) {
                ShareCardCustomizeContent(
                    cardTheme, haptic, allPhotos.size > 1, allPhotos, activePhotos, activeSingleIndex, initialPage,
                    layout, selectedSingleId, selectedCollageIds, resolvePhotoFile,
                    decodedCupSticker.value != null, showSticker, !entry.note.isNullOrBlank(), showNote, hasLocation,
                    effectiveQrMode, context, preferredQrMode, showingCustomizeSheet,
                )
            }
        }
    }
}
