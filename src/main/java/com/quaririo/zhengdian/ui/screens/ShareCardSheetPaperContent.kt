/*
 * Draws the share-card screen's content over a paper backdrop supplied by the enclosing box: a top
 * bar, a horizontal pager of pre-rendered card bitmaps (one page per style), save and share
 * buttons, a snackbar host and a slide-up customize panel. All state comes in from the caller as
 * MutableState, snapshot map or plain values, and this function only reads it or writes it back.
 * The customize flag is set by the top-bar chip and cleared by the scrim, the panel's close
 * button, system back and a theme pick. The save and share buttons act only on the active style's
 * rendered bitmap. They hand it, with the saving, saved and sharing flags, to suspending helpers
 * launched in the caller's scope. The panel's controls write theme, layout, QR mode and
 * sticker/note visibility back into the caller's state.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 分享卡片页纸张背景内的内容：顶栏、卡片分页、保存/分享按钮、提示条与定制面板。
 *
 * Content inside the paper background of [ShareCardSheet]: top bar, card pager,
 * save/share buttons, snackbar host and the customize panel.
 */
@Composable
internal fun BoxScope.ShareCardSheetPaperContent(
    snackbarHostState: SnackbarHostState,
    showingCustomizeSheet: MutableState<Boolean>,
    triggerHaptic: () -> Unit,
    onDismiss: () -> Unit,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    styles: List<ShareCardStyle>,
    pagerState: PagerState,
    renderedCards: SnapshotStateMap<ShareCardStyle, ShareCardRenderedOutput>,
    scope: CoroutineScope,
    isDark: Boolean,
    activeStyle: ShareCardStyle,
    activeRendered: ShareCardRenderedOutput?,
    context: Context,
    savedToastText: String,
    saveFailedToastText: String,
    mealTitle: String,
    shareChooserTitle: String,
    saving: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    sharing: MutableState<Boolean>,
    cardTheme: MutableState<ShareCardTheme>,
    isMultiPhoto: Boolean,
    allPhotos: List<PhotoEntity>,
    activePhotos: List<PhotoEntity>,
    activeSingleIndex: Int,
    initialPage: Int,
    layout: MutableState<ShareCardLayout>,
    selectedSingleId: MutableState<String>,
    selectedCollageIds: MutableState<Set<String>>,
    resolvePhoto: (String) -> File,
    hasCupSticker: Boolean,
    showSticker: MutableState<Boolean>,
    hasNote: Boolean,
    showNote: MutableState<Boolean>,
    hasLocation: Boolean,
    effectiveQrMode: ShareQrMode,
    preferredQrMode: MutableState<ShareQrMode>,
) {
    // Children of this Box are drawn in declaration order, so the snackbar host, the scrim and the
    // customize panel declared after the Column paint above the main content and get touches first
    // where they overlap it.
    Box(Modifier.fillMaxSize()) {
        // Back is intercepted only while the customize panel is showing, so the first back press
        // closes the panel. When the flag is false the handler is disabled, and back falls through
        // to whichever handler sits below this one.
        BackHandler(enabled = showingCustomizeSheet.value) { showingCustomizeSheet.value = false }
        // The column is inset for the status and navigation bars. The 52dp top bar and the action
        // row keep their natural heights, and the pager area takes whatever height is left through
        // weight(1f).
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The three children of the top bar are aligned independently to start, center and
            // end. The title is therefore centered on the full bar width, not on the gap between
            // the buttons, and maxLines plus ellipsis keep it on one line.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Closing fires the haptic first, then delegates to onDismiss. This function does
                // not hide itself; the caller decides what dismissal means.
                IconButton(
                    onClick = { triggerHaptic(); onDismiss() },
                    modifier = Modifier.align(Alignment.CenterStart),
                ) {
                    // CloseX is given the theme colors so the close glyph follows the current
                    // palette.
                    CloseX(colors)
                }
                Text(
                    stringResource(R.string.title_share_card),
                    modifier = Modifier.align(Alignment.Center),
                    style = typography.sectionTitle,
                    color = colors.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The clip is applied before clickable so the ripple stays inside the circular
                // chip. Opening the panel only flips the shared flag, and both AnimatedVisibility
                // blocks at the bottom of this function react to that same flag.
                Surface(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clip(CircleShape)
                        .clickable {
                            triggerHaptic()
                            showingCustomizeSheet.value = true
                        },
                    color = colors.cell.copy(alpha = 0.75f),
                    shape = CircleShape,
                ) {
                    // Icon and label sit on a translucent cell-colored pill; the 12dp/8dp padding
                    // sets the chip's touch size.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Tune,
                            contentDescription = stringResource(R.string.share_customize),
                            tint = colors.ink,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            stringResource(R.string.share_customize),
                            style = typography.itemLabel,
                            color = colors.ink,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Because of weight(1f) this area absorbs all vertical space not used by the top bar
            // and the action row. The card is centered in it whatever its rendered height.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The pager is 88% of the screen width, and PageSize.Fill with 8dp horizontal
                // content padding makes each page the pager width minus 16dp. For example, on a
                // 400dp-wide screen the pager is 352dp and each page is 336dp, with 12dp gaps
                // letting neighbouring cards peek in.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxWidth(0.88f)
                        .align(Alignment.Center),
                    pageSize = PageSize.Fill,
                    contentPadding = PaddingValues(horizontal = 8.dp),
                    pageSpacing = 12.dp,
                ) { page ->
                    val pageStyle = styles[page]
                    // Looks up the bitmap rendered for this page's style. A recycled bitmap is
                    // treated like a missing one, because drawing a recycled Android bitmap
                    // throws. Either case falls to the spinner placeholder below.
                    val pageBitmap = renderedCards[pageStyle]?.bitmap?.takeIf { !it.isRecycled }
                    // The page's distance from the viewport center is d = |currentPage − page +
                    // offsetFraction|, capped at 1, and alpha = 1 − 0.4·d. With currentPage 1,
                    // offset 0.25 and page 2, d = |1 − 2 + 0.25| = 0.75, so alpha is 0.7. Any page
                    // one or more positions away bottoms out at 0.6.
                    val pageAlpha = 1f - kotlin.math.abs(
                        pagerState.currentPage - page + pagerState.currentPageOffsetFraction
                    ).coerceAtMost(1f) * 0.4f
                    // The same capped distance drives a shrink of up to 4%. The page at the center
                    // has scale 1, the d = 0.75 example gives 0.97, and far pages stay at 0.96.
                    // Because pagerState is read here during composition, these values are
                    // recomputed as the scroll offset changes.
                    val pageScale = 1f - kotlin.math.abs(
                        pagerState.currentPage - page + pagerState.currentPageOffsetFraction
                    ).coerceAtMost(1f) * 0.04f
                    // Alpha and scale are applied in a graphics layer, so the fade and shrink
                    // change only how the card is drawn and do not change its measured size or the
                    // pager layout.
                    Box(
                        modifier = Modifier
                            .graphicsLayer {
                                alpha = pageAlpha
                                scaleX = pageScale
                                scaleY = pageScale
                            }
                            .clickable {
                                // Tapping the card already in view does nothing. Tapping a peeking
                                // neighbour scrolls to it with a medium-low stiffness spring.
                                // animateScrollToPage suspends, so it runs in the caller-provided
                                // scope.
                                if (page != pagerState.currentPage) {
                                    scope.launch {
                                        pagerState.animateScrollToPage(
                                            page = page,
                                            animationSpec = spring(
                                                stiffness = Spring.StiffnessMediumLow,
                                            ),
                                        )
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 360dp placeholder keeps the pager from collapsing to zero height
                        // before a style's bitmap exists.
                        if (pageBitmap == null) {
                            // 渲染未就绪：固定高度占位并显示加载指示器。
                            // Not yet rendered: reserve a fixed height and show a spinner.
                            Box(
                                modifier = Modifier.fillMaxWidth().height(360.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(28.dp))
                            }
                        } else {
                            // The aspect ratio is taken from the bitmap's own pixel size. At full
                            // page width the card therefore keeps its rendered proportions; for
                            // example, a 1080×1620 bitmap gives a ratio of 0.667, so a 336dp-wide
                            // page is 504dp tall.
                            Image(
                                bitmap = pageBitmap.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(pageBitmap.width.toFloat() / pageBitmap.height),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                }
            }

            // 底部操作按钮行：保存与分享。
            // Bottom action row: save and share.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                    // Both buttons share this single lookup of the active style's bitmap, with the
                    // same recycled-bitmap guard as the pager pages. If it is null, both buttons
                    // are disabled together.
                    val bitmap = activeRendered?.bitmap?.takeIf { !it.isRecycled }
                    // Saving needs a bitmap and is blocked while a save is in flight and while
                    // saved is true. The saved state is therefore also what stops a second save of
                    // the same card.
                    val saveEnabled = bitmap != null && !saving.value && !saved.value
                    // Disabled buttons are drawn at 0.55 alpha. The one exception is when the save
                    // button is disabled only because saved is true: it then stays fully opaque so
                    // its check-mark "saved" state reads clearly.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clip(CircleShape)
                            .clickable(enabled = saveEnabled) {
                                // The null check is repeated inside the click lambda because the
                                // captured bitmap is nullable. The return is never reached while
                                // the enabled flag holds.
                                val savedBitmap = bitmap ?: return@clickable
                                triggerHaptic()
                                // saveCardAndToast receives the saving and saved states and the
                                // snackbar host along with both toast texts. The button's enabled
                                // state and its icon and label follow those flags.
                                scope.launch {
                                    saveCardAndToast(
                                        savedToastText = savedToastText,
                                        saveFailedToastText = saveFailedToastText,
                                        snackbarHostState = snackbarHostState,
                                        saved = saved,
                                        saving = saving,
                                        context = context,
                                        bitmap = savedBitmap,
                                    )
                                }
                            }
                            .alpha(if (saveEnabled || saved.value) 1f else 0.55f),
                        shape = CircleShape,
                        color = colors.card,
                    ) {
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier.padding(vertical = 14.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The icon and label switch together from download/ink to
                                // check/accent once saved is true.
                                Icon(
                                    if (saved.value) Icons.Outlined.Check else Icons.Outlined.Download,
                                    contentDescription = null,
                                    tint = if (saved.value) colors.accent else colors.ink,
                                    modifier = Modifier.size(20.dp),
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    stringResource(
                                        if (saved.value) R.string.share_img_saved else R.string.save_to_local,
                                    ),
                                    style = typography.cardTitle,
                                    color = if (saved.value) colors.accent else colors.ink,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    // Sharing is only blocked while a share is in flight. Unlike saving, there is
                    // no "done" state, so the same card can be shared repeatedly.
                    val shareEnabled = bitmap != null && !sharing.value
                    // The accent fill and onAccent content make share the primary action beside
                    // the card-colored save button.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clip(CircleShape)
                            .clickable(enabled = shareEnabled) {
                                val sharedBitmap = bitmap ?: return@clickable
                                triggerHaptic()
                                scope.launch {
                                    // The helper receives the meal title and chooser title for the
                                    // share, plus the save-failure text and snackbar host, so
                                    // failures surface through the same snackbar as saves.
                                    shareCardAndChooser(
                                        saveFailedToastText = saveFailedToastText,
                                        shareChooserTitle = shareChooserTitle,
                                        bitmap = sharedBitmap,
                                        snackbarHostState = snackbarHostState,
                                        mealTitle = mealTitle,
                                        sharing = sharing,
                                        context = context,
                                    )
                                }
                            }
                            .alpha(if (shareEnabled) 1f else 0.55f),
                        shape = CircleShape,
                        color = colors.accent,
                    ) {
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier.padding(vertical = 14.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Outlined.Share,
                                    contentDescription = null,
                                    tint = colors.onAccent,
                                    modifier = Modifier.size(20.dp),
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    stringResource(R.string.title_share_card),
                                    style = typography.cardTitle,
                                    color = colors.onAccent,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
            }
        }

        // The host is declared after the column, so snackbars float above the screen content. The
        // 78dp bottom padding on top of the navigation-bar inset lifts them above the save/share
        // row.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 78.dp),
        ) { data ->
            Snackbar(
                containerColor = colors.card,
                contentColor = colors.ink,
                shape = CardShape,
                modifier = Modifier.fillMaxWidth(0.80f),
            ) {
                // Only the message of the snackbar data is shown, centered, inside a card-colored
                // snackbar that is 80% of the host width.
                Text(
                    data.visuals.message,
                    style = typography.itemLabel,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                )
            }
        }

        // 定制面板打开时铺满的点击层，点击即关闭面板。
        // Full-size layer shown with the customize panel; tapping it closes the panel.
        AnimatedVisibility(
            visible = showingCustomizeSheet.value,
            enter = fadeIn(animationSpec = tween(180)),
            exit = fadeOut(animationSpec = tween(150)),
            modifier = Modifier.fillMaxSize(),
        ) {
            // This layer has no background, so it is invisible. It covers the whole screen under
            // the panel and catches any tap outside it to close the panel. While it is shown it
            // also keeps taps from reaching the pager and the buttons beneath. It is declared
            // before the panel, so the panel stays on top and handles its own taps.
            Box(Modifier.fillMaxSize().clickable { showingCustomizeSheet.value = false })
        }

        // 定制面板：从底部滑入，包含主题、版式与二维码模式。
        // Customize panel: slides in from the bottom with theme, layout and QR mode.
        AnimatedVisibility(
            visible = showingCustomizeSheet.value,
            enter = slideInVertically(initialOffsetY = { it }, animationSpec = tween(240)) +
                fadeIn(animationSpec = tween(180)),
            exit = slideOutVertically(targetOffsetY = { it }, animationSpec = tween(200)) +
                fadeOut(animationSpec = tween(150)),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
                // Lists the QR modes in fixed order (Location, Note, Sticker) and keeps only those
                // whose content exists. For example, with no location but a note and a cup
                // sticker, the result is [Note, Sticker]. If nothing is available the list is
                // empty, and only the padded capsule background is drawn.
                val modes = listOf(
                    ShareQrMode.Location to hasLocation,
                    ShareQrMode.Note to hasNote,
                    ShareQrMode.Sticker to hasCupSticker,
                ).filter { it.second }.map { it.first }
                // The panel's contents stack inside CustomizeSheetSurface; the whole panel slides
                // up from the bottom edge by its own height.
                CustomizeSheetSurface {
                    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // The panel's close button clears the same flag as the scrim and back
                        // handler, with a haptic first.
                        IconButton(
                            onClick = { triggerHaptic(); showingCustomizeSheet.value = false },
                            modifier = Modifier.align(Alignment.CenterStart).size(34.dp),
                        ) {
                            Icon(
                                Icons.Outlined.Close,
                                contentDescription = stringResource(R.string.close),
                                tint = colors.ink,
                            )
                        }
                        Text(
                            stringResource(R.string.share_customize_title),
                            modifier = Modifier.align(Alignment.Center),
                            style = typography.sectionTitle,
                            color = colors.ink,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Picking a theme writes cardTheme and closes the panel straight away. The
                    // layout switcher below leaves the panel open.
                    ShareCardThemePicker(
                        selected = cardTheme.value,
                        colors = colors,
                        typography = typography,
                        onSelect = { cardTheme.value = it; showingCustomizeSheet.value = false },
                    )
                    // The layout switcher is shown only for multi-photo cards; single-photo cards
                    // offer theme and QR mode only.
                    if (isMultiPhoto) {
                        ShareCardLayoutSwitcher(
                            selected = layout.value,
                            colors = colors,
                            typography = typography,
                            onSelect = { layout.value = it },
                        )
                    }
                    // The available QR modes render as a segmented capsule: a card-colored track
                    // with one clickable capsule per mode.
                    Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                        Row(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .clip(CapsuleShape)
                                .background(colors.card)
                                .padding(3.dp),
                        ) {
                            // Highlighting compares against effectiveQrMode, which the caller
                            // passes in, not against preferredQrMode. The highlighted segment is
                            // therefore the mode the card actually uses, which can differ from the
                            // last tapped one.
                            modes.forEach { m ->
                                val isActive = effectiveQrMode == m
                                Box(
                                    modifier = Modifier
                                        .clip(CapsuleShape)
                                        .background(
                                            if (isActive) colors.accent.copy(alpha = 0.14f)
                                            else Color.Transparent,
                                        )
                                        .clickable {
                                            // A tap records the preferred mode. Choosing Sticker
                                            // or Note also forces that element visible, so the
                                            // card has the content its QR mode refers to. Location
                                            // changes neither flag.
                                            triggerHaptic()
                                            preferredQrMode.value = m
                                            if (m == ShareQrMode.Sticker) showSticker.value = true
                                            if (m == ShareQrMode.Note) showNote.value = true
                                        }
                                        .padding(horizontal = 14.dp, vertical = 7.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        stringResource(
                                            when (m) {
                                                // This when has no else branch, so these three cases
                                                // cover every ShareQrMode, each mapped to its label
                                                // string.
                                                ShareQrMode.Location -> R.string.qr_mode_location
                                                ShareQrMode.Note -> R.string.qr_mode_note
                                                ShareQrMode.Sticker -> R.string.qr_mode_sticker
                                            },
                                        ),
                                        style = typography.itemLabel,
                                        color = if (isActive) colors.accent else colors.ink,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
        }
    }
}
