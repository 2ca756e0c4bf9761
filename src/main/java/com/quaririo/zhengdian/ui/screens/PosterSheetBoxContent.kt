/*
 * Builds the full-screen poster sheet: a header with dismiss, title and customize buttons, a
 * poster preview pager, and a save and share row, with a snackbar host and two slide-up sheets
 * (customize, then picker) layered above. All visibility and progress flags are MutableState
 * values owned by the caller, so this code only reads and flips them, and each flip recomposes the
 * matching overlay. Save and share take the current rendered poster bitmap and launch
 * savePosterToGallery or sharePosterImage on the caller's coroutine scope. Both helpers receive
 * the saving, saved or sharing flags so they can report progress back into the button states.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CollectionPosterLogic
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.time.YearMonth
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateless apart from the shared flags: the caller creates and remembers every MutableState, map
 * and cache passed in, and this function reads them for layout and writes only the sheet flags
 * and, through the click helpers, the progress flags.
 */
@Composable
internal fun BoxScope.PosterSheetBoxContent(
    snackbarHostState: SnackbarHostState,
    showingPickerSheet: MutableState<Boolean>,
    showingCustomizeSheet: MutableState<Boolean>,
    triggerHaptic: () -> Unit,
    onDismiss: () -> Unit,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    sceneNavTitle: String,
    templates: List<CollectionPosterTemplate>,
    pagerState: PagerState,
    renderedPosters: SnapshotStateMap<CollectionPosterTemplate, CollectionPosterRenderedOutput>,
    scope: CoroutineScope,
    isDark: Boolean,
    activeTemplate: CollectionPosterTemplate,
    activeRendered: CollectionPosterRenderedOutput?,
    context: Context,
    savedToastText: String,
    saveFailedToastText: String,
    saving: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    sharing: MutableState<Boolean>,
    scene: CollectionPosterScene,
    posterTheme: MutableState<ShareCardTheme>,
    sourcePoolEntries: List<EntryWithPhotos>,
    selectedPoolEntries: List<EntryWithPhotos>,
    initialCupMonth: YearMonth,
    selectedMonthOnlyForCups: MutableState<Boolean>,
    cupBrandGroups: List<CollectionPosterLogic.BrandFilterGroup>,
    selectedBrandFilter: MutableState<String>,
    showCupStickers: MutableState<Boolean>,
    cupVisualStyle: MutableState<CupStickerVisualStyle>,
    hasStoreLocation: Boolean,
    effectiveQrMode: ShareQrMode,
    locale: Locale,
    preferredQrMode: MutableState<ShareQrMode>,
    decodedDishByEntry: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    decodedCupStickers: ConcurrentHashMap<String, PosterImage>,
    selectedEntryIds: MutableState<Set<String>>,
) {
    // Children of this Box are drawn in declaration order, so later ones paint on top: main
    // column, then snackbar, then customize scrim and sheet, then picker scrim and sheet. The
    // picker therefore always covers the customize sheet when both are open.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // Back closes the picker sheet first, then the customize sheet.
        androidx.activity.compose.BackHandler(
            enabled = showingPickerSheet.value || showingCustomizeSheet.value,
            onBack = {
                if (showingPickerSheet.value) {
                    // Only the topmost layer closes per press; with both sheets open, the first
                    // back press leaves the customize sheet showing.
                    showingPickerSheet.value = false
                } else {
                    // Reached only when the picker is hidden, so the customize sheet is the one on
                    // screen. When neither sheet shows, the handler is disabled and back goes on
                    // to any outer handler, such as one that dismisses the whole screen.
                    showingCustomizeSheet.value = false
                }
            },
        )
        // Insets for the status and navigation bars apply once here. The 52dp header and the
        // action row keep their natural height, and the preview takes all leftover height through
        // its weight of 1.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // Each child is aligned on its own inside this Box, so the title stays centred on the
            // full width whatever the widths of the two side buttons; one line with ellipsis keeps
            // long scene titles from growing the fixed 52dp height.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(
                        height = 52.dp,
                    )
                    .padding(
                        horizontal = 12.dp,
                    ),
            ) {
                // Haptic feedback fires before onDismiss, so the tap is felt even if dismissal
                // removes this composable at once.
                androidx.compose.material3.IconButton(
                    modifier = Modifier
                        .align(alignment = Alignment.CenterStart),
                    onClick = {
                        triggerHaptic()
                        onDismiss()
                    },
                    content = {
                        DismissIconContent(
                            colors = colors,
                        )
                    },
                )
                // The title shows the scene navigation title, which onShareClick also passes on to
                // sharePosterImage.
                androidx.compose.material3.Text(
                    text = sceneNavTitle,
                    modifier = Modifier
                        .align(alignment = Alignment.Center),
                    style = typography.sectionTitle,
                    color = colors.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The clip comes before clickable so the touch target and ripple are bounded to
                // the circle. The surface also gets CircleShape so its fill matches, drawn at 75%
                // of the cell colour's alpha. Tapping only sets the customize flag; the overlay
                // further down reacts to it.
                androidx.compose.material3.Surface(
                    modifier = Modifier
                        .align(alignment = Alignment.CenterEnd)
                        .clip(
                            shape = androidx.compose.foundation.shape.CircleShape,
                        )
                        .clickable(
                            onClick = {
                                triggerHaptic()
                                showingCustomizeSheet.value = true
                            },
                        ),
                    shape = androidx.compose.foundation.shape.CircleShape,
                    color = colors.cell.copy(
                        alpha = 0.75F,
                    ),
                    content = {
                        CustomizeButtonContent(
                            colors = colors,
                            typography = typography,
                        )
                    },
                )
            }
            // Weight 1 hands this box whatever height the header and action row leave, and the
            // preview pager is centred in it. The pager gets renderedPosters and scope so it can
            // look up and produce renders for the template on each page.
            androidx.compose.foundation.layout.BoxWithConstraints(
                modifier = Modifier
                    .weight(
                        weight = 1F,
                    )
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
                content = {
                    PosterPreviewPagerContent(
                        templates = templates,
                        pagerState = pagerState,
                        renderedPosters = renderedPosters,
                        scope = scope,
                        isDark = isDark,
                        colors = colors,
                        activeTemplate = activeTemplate,
                        typography = typography,
                    )
                },
            )
            // The save and share buttons share one bitmap check. A bitmap counts only if
            // activeRendered has one that is not recycled, so a missing or recycled render
            // disables both. Save also needs saving and saved to be false. Share needs only
            // sharing to be false, so it can be repeated after a save. Alpha is 1 when enabled and
            // 0.55 when not, except that saved keeps save at full alpha while disabled. For
            // example, saving true and saved false gives alpha 0.55, while saved true gives alpha
            // 1 with clicks off. The bitmap read here is captured by the click lambdas.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 20.dp,
                        vertical = 12.dp,
                    ),
                horizontalArrangement = Arrangement
                    .spacedBy(
                        space = 12.dp,
                    ),
                verticalAlignment = Alignment
                    .CenterVertically,
                content = {
                    val currentSaveBitmap = activeRendered?.bitmap?.takeIf { !it.isRecycled }
                    val saveEnabled = currentSaveBitmap != null && !saving.value && !saved.value
                    val alpha = if (saveEnabled || saved.value) 1F else 0.55F
                    androidx.compose.material3.Surface(
                        modifier = Modifier
                            .weight(
                                weight = 1F,
                            )
                            .clip(
                                shape = androidx.compose.foundation.shape.CircleShape,
                            )
                            .clickable(
                                enabled = saveEnabled,
                                onClick = {
                                    onSaveClick(
                                        bitmap = currentSaveBitmap,
                                        triggerHaptic = triggerHaptic,
                                        scope = scope,
                                        snackbarHostState = snackbarHostState,
                                        savedToastText = savedToastText,
                                        saveFailedToastText = saveFailedToastText,
                                        saving = saving,
                                        context = context,
                                        saved = saved,
                                    )
                                },
                            )
                            .alpha(
                                alpha = alpha,
                            ),
                        shape = androidx.compose.foundation.shape.CircleShape,
                        color = colors
                            .card,
                        content = {
                            SaveButtonContent(
                                colors = colors,
                                typography = typography,
                                saved = saved,
                            )
                        },
                    )
                    val shareEnabled = currentSaveBitmap != null && !sharing.value
                    val alpha2 = if (shareEnabled) 1F else 0.55F
                    androidx.compose.material3.Surface(
                        modifier = Modifier
                            .weight(
                                weight = 1F,
                            )
                            .clip(
                                shape = androidx.compose.foundation.shape.CircleShape,
                            )
                            .clickable(
                                enabled = shareEnabled,
                                onClick = {
                                    onShareClick(
                                        bitmap = currentSaveBitmap,
                                        triggerHaptic = triggerHaptic,
                                        scope = scope,
                                        context = context,
                                        sceneNavTitle = sceneNavTitle,
                                        snackbarHostState = snackbarHostState,
                                        saveFailedToastText = saveFailedToastText,
                                        sharing = sharing,
                                    )
                                },
                            )
                            .alpha(
                                alpha = alpha2,
                            ),
                        shape = androidx.compose.foundation.shape.CircleShape,
                        color = colors
                            .accent,
                        content = {
                            ShareButtonContent(
                                colors = colors,
                                typography = typography,
                            )
                        },
                    )
                },
            )
        }
        // Declared after the column so snackbars draw over the preview, and before the sheets so
        // an open sheet covers them. The bottom padding lifts them 78dp above the navigation bar
        // inset, clear of the bottom edge where the action row sits, with 20dp side margins to
        // match the row.
        androidx.compose.material3.SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(alignment = Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(
                    start = 20.dp,
                    end = 20.dp,
                    bottom = 78.dp,
                ),
            snackbar = {
                PosterSnackbar(
                    snackbarData = it,
                    colors = colors,
                    typography = typography,
                )
            },
        )
        // Full-screen scrim for the customize sheet, fading in over 180ms and out over 150ms. It
        // is declared before the sheet so the sheet paints above it. It receives the same flag,
        // the only value SheetScrim gets to act on.
        androidx.compose.animation.AnimatedVisibility(
            visible = showingCustomizeSheet.value,
            modifier = Modifier
                .fillMaxSize(),
            enter = androidx.compose.animation.fadeIn(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 180,
                ),
            ),
            exit = androidx.compose.animation.fadeOut(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 150,
                ),
            ),
            content = {
                SheetScrim(
                    showingSheet = showingCustomizeSheet,
                )
            },
        )
        // The sheet is bottom-aligned and slides by its own full height, because the offset lambda
        // returns the measured height. A 400px sheet starts 400px below its resting spot. Entry
        // combines a 240ms slide with a 180ms fade, and exit uses a 200ms slide with a 150ms fade.
        // It gets both sheet flags, so it can open the picker on top of itself or close itself.
        androidx.compose.animation.AnimatedVisibility(
            visible = showingCustomizeSheet.value,
            modifier = Modifier
                .align(alignment = Alignment.BottomCenter),
            enter = androidx.compose.animation.slideInVertically(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 240,
                ),
                initialOffsetY = { it },
            ) + androidx.compose.animation.fadeIn(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 180,
                ),
            ),
            exit = androidx.compose.animation.slideOutVertically(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 200,
                ),
                targetOffsetY = { it },
            ) + androidx.compose.animation.fadeOut(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 150,
                ),
            ),
            content = {
                CustomizeSheetBoxContent(
                    scene = scene,
                    activeTemplate = activeTemplate,
                    posterTheme = posterTheme,
                    triggerHaptic = triggerHaptic,
                    sourcePoolEntries = sourcePoolEntries,
                    selectedPoolEntries = selectedPoolEntries,
                    initialCupMonth = initialCupMonth,
                    selectedMonthOnlyForCups = selectedMonthOnlyForCups,
                    cupBrandGroups = cupBrandGroups,
                    selectedBrandFilter = selectedBrandFilter,
                    showCupStickers = showCupStickers,
                    cupVisualStyle = cupVisualStyle,
                    hasStoreLocation = hasStoreLocation,
                    effectiveQrMode = effectiveQrMode,
                    context = context,
                    locale = locale,
                    showingPickerSheet = showingPickerSheet,
                    preferredQrMode = preferredQrMode,
                    showingCustomizeSheet = showingCustomizeSheet,
                )
            },
        )
        // This scrim comes after the customize sheet, so while the picker is open it dims and
        // covers the customize sheet as well as the main screen. It uses the same 180ms and 150ms
        // fade timings as the customize scrim.
        androidx.compose.animation.AnimatedVisibility(
            visible = showingPickerSheet.value,
            modifier = Modifier
                .fillMaxSize(),
            enter = androidx.compose.animation.fadeIn(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 180,
                ),
            ),
            exit = androidx.compose.animation.fadeOut(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 150,
                ),
            ),
            content = {
                SheetScrim(
                    showingSheet = showingPickerSheet,
                )
            },
        )
        // The picker sheet uses the same slide and fade timings as the customize sheet and is the
        // topmost layer. It receives the decoded dish and cup-sticker caches so thumbnails can be
        // reused, and it writes the chosen entries into selectedEntryIds, which the caller owns.
        androidx.compose.animation.AnimatedVisibility(
            visible = showingPickerSheet.value,
            modifier = Modifier
                .align(alignment = Alignment.BottomCenter),
            enter = androidx.compose.animation.slideInVertically(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 240,
                ),
                initialOffsetY = { it },
            ) + androidx.compose.animation.fadeIn(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 180,
                ),
            ),
            exit = androidx.compose.animation.slideOutVertically(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 200,
                ),
                targetOffsetY = { it },
            ) + androidx.compose.animation.fadeOut(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 150,
                ),
            ),
            content = {
                PickerSheetBoxContent(
                    scene = scene,
                    sourcePoolEntries = sourcePoolEntries,
                    decodedDishByEntry = decodedDishByEntry,
                    decodedCupStickers = decodedCupStickers,
                    selectedEntryIds = selectedEntryIds,
                    showingPickerSheet = showingPickerSheet,
                )
            },
        )
    }
}

/**
 * A plain function, called from the click lambda and never during composition. It does not set
 * saving or saved itself: savePosterToGallery gets both flags, and the save button stays enabled
 * until those flags change.
 */
private fun onSaveClick(
    bitmap: Bitmap?,
    triggerHaptic: () -> Unit,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    savedToastText: String,
    saveFailedToastText: String,
    saving: MutableState<Boolean>,
    context: Context,
    saved: MutableState<Boolean>,
) {
    // The parameter is shadowed by a non-null value. The clickable is already disabled when no
    // bitmap exists, so this return is a second guard. When it returns, neither the haptic nor the
    // launch happens.
    val bitmap = bitmap ?: return
    triggerHaptic()
    // The coroutine runs on the caller's scope, so it outlives this recomposition but is cancelled
    // with that scope. The bitmap passed is the one captured at click time, even if paging to
    // another template changes activeRendered meanwhile.
    scope.launch(
        block = {
            savePosterToGallery(
                snackbarHostState = snackbarHostState,
                savedToastText = savedToastText,
                saveFailedToastText = saveFailedToastText,
                saving = saving,
                context = context,
                bitmap = bitmap,
                saved = saved,
            )
        },
    )
}

/**
 * Same shape as onSaveClick but for sharing. It passes the scene title along with the failure text
 * for the snackbar, and only the sharing flag, since sharing has no saved state.
 */
private fun onShareClick(
    bitmap: Bitmap?,
    triggerHaptic: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    sceneNavTitle: String,
    snackbarHostState: SnackbarHostState,
    saveFailedToastText: String,
    sharing: MutableState<Boolean>,
) {
    // A null bitmap ends the call before the haptic. The share button's clickable is already
    // disabled in that case, so this is a second guard.
    val bitmap = bitmap ?: return
    triggerHaptic()
    // Launched on the caller's scope with the bitmap captured at tap time. The sharing flag that
    // blocks repeat taps is left to sharePosterImage to set and clear.
    scope.launch(
        block = {
            sharePosterImage(
                context = context,
                sceneNavTitle = sceneNavTitle,
                snackbarHostState = snackbarHostState,
                saveFailedToastText = saveFailedToastText,
                sharing = sharing,
                bitmap = bitmap,
            )
        },
    )
}
