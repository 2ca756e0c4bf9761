/*
 * Shows the detail page for one meal entry and the photo, info-row and cup-card pieces it is built
 * from. EntryDetailScreen observes the entry by id as lifecycle-aware state that starts at null.
 * It passes that state, together with shared mutable flags for the delete dialog, action menu,
 * share sheet and gallery page, to the top-bar actions and the content builder; the delete dialog
 * reads the same flag. DetailPhotoFrame sizes a photo from its aspect ratio. It first uses the
 * EXIF-corrected ratio read from disk on the IO dispatcher, then the size the loaded image
 * reports, then a default, and fits the result inside the available bounds before drawing badge
 * overlays. StickerOriginalThumb is the small tappable thumbnail shared by PickupInfoRow and
 * CupStickerDetailCard.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.ImageNotSupported
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.StickerImage
import com.quaririo.zhengdian.ui.theme.CupPaperTone
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Module-wide height bound for detail photos. DetailPhotoFrame does not read it directly and takes
 * its cap as the maxHeight argument instead.
 */
internal val DETAIL_PHOTO_MAX_HEIGHT = 284.dp

/**
 * Detail screen for the entry with entryId. onBack runs when the back icon is tapped and is also
 * handed to viewModel.deleteEntry as its callback. onEdit is passed through to the top-bar
 * actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EntryDetailScreen(
    entryId: String,
    viewModel: ZhengdianViewModel,
    onBack: () -> Unit,
    onEdit: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val errorColor = MaterialTheme.colorScheme.error
    val haptic = rememberShikeHaptic()
    // These strings are resolved during composition so plain String values can be passed to
    // non-composable helpers such as displayTitle and to child composables.
    val defaultMealTitle = stringResource(R.string.default_meal_title)
    val stickerPhotoLabel = stringResource(R.string.label_sticker_photo)
    val localeConfiguration = LocalConfiguration.current
    // Keyed on the configuration, so a locale change recomputes it. It takes the first locale in
    // the list and falls back to Locale.getDefault() when the list is empty.
    val appLocale = remember(localeConfiguration) {
        val locales = localeConfiguration.locales
        if (locales.isEmpty()) Locale.getDefault() else locales.get(0)
    }
    // remember(entryId) keeps one flow per entry across recompositions; creating it inline would
    // restart collection on every recomposition. With initialValue = null the first frames have no
    // entry, and the title falls back to the history label.
    val entryState = remember(entryId) { viewModel.observeEntry(entryId) }.collectAsStateWithLifecycle(initialValue = null)
    val entry by entryState
    // The State holders are kept as objects, not unwrapped with `by`, so children such as
    // DetailTopBarActions can read and set them directly.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showDetailActionMenu = remember { mutableStateOf(false) }
    val showShareSheet = remember { mutableStateOf(false) }
    // The page of the gallery being viewed; the share sheet opens on it.
    val currentGalleryPage = remember(entryId) { mutableIntStateOf(0) }
    // Read from a composition local and handed unchanged to the content builder.
    val fullscreenViewer = LocalFullscreenViewerController.current

    // Zero insets on both the Scaffold and the app bar mean neither pads for system bars, so
    // paddingValues carries only the app bar's height. EntryDetailContent returns a function of
    // that padding, which is invoked right away.
    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            CenterAlignedTopAppBar(
                windowInsets = WindowInsets(0, 0, 0, 0),
                title = {
                    Text(
                        text = entry?.displayTitle(defaultMealTitle)
                            ?: stringResource(R.string.menu_history),
                        color = colors.inkMid,
                        style = typography.toolbarTitle,
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            haptic()
                            onBack()
                        },
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = stringResource(R.string.menu_back),
                            tint = colors.inkDim,
                        )
                    }
                },
                actions = {
                    DetailTopBarActions(
                        entryState = entryState,
                        showShareSheet = showShareSheet,
                        moreMenuExpanded = showDetailActionMenu,
                        showDeleteDialog = showDeleteConfirm,
                        onEdit = onEdit,
                        triggerHaptic = haptic,
                        colors = colors,
                        typography = typography,
                        destructiveColor = errorColor,
                    )
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = colors.appBackground,
                ),
            )
        },
    ) { paddingValues ->
        EntryDetailContent(
            currentLocale = appLocale,
            colors = colors,
            viewModel = viewModel,
            fallbackTitle = defaultMealTitle,
            triggerHaptic = haptic,
            fullscreenViewer = fullscreenViewer,
            typography = typography,
            stickerPhotoLabel = stickerPhotoLabel,
            entryState = entryState,
            currentGalleryPage = currentGalleryPage,
            showShareSheet = showShareSheet,
        )(paddingValues)
    }

    // The dialog shows while the flag is true; the flag is set through the state passed to
    // DetailTopBarActions. Confirming clears the flag before calling deleteEntry, so the dialog is
    // gone even while deletion runs.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = {
                Text(
                    stringResource(R.string.confirm_delete_entry),
                    color = colors.ink,
                    style = typography.sectionTitle,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm.value = false
                        viewModel.deleteEntry(entryId, onBack)
                    },
                ) { Text(stringResource(R.string.action_delete), color = errorColor) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm.value = false }) {
                    Text(stringResource(R.string.cancel_label), color = colors.inkDim)
                }
            },
            containerColor = colors.card,
        )
    }
}

/**
 * Framed, tappable photo whose box has exactly maxHeight when fixedHeight is true, and shrinks up
 * to maxHeight otherwise. Cutouts get an unframed padded sticker area; other photos get a rounded
 * frame with a shadow. Both variants add overlays for archive state, food category and name.
 */
@Composable
internal fun DetailPhotoFrame(
    entity: PhotoEntity,
    file: File?,
    fallbackTitle: String,
    maxHeight: Dp,
    fixedHeight: Boolean,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val displayTitle = entity.name?.trim()?.takeIf { it.isNotEmpty() }
    // A file that is missing, is not a regular file, or has zero length is treated as null, so
    // later steps see "no image" rather than a broken path.
    val safeFile = remember(file) { file?.takeIf { it.isFile && it.length() > 0L } }
    val cacheKey = safeFile?.absolutePath
    // Keyed by path and modification time, so replacing the file on disk resets the ratio to null
    // until the effect below reads it again.
    var oriented by remember(cacheKey, safeFile?.lastModified()) { mutableStateOf<Float?>(null) }
    // Decoding the bounds and EXIF touches the disk, so it runs on the IO dispatcher. The effect
    // restarts whenever the path or modification time changes.
    LaunchedEffect(cacheKey, safeFile?.lastModified()) {
        oriented = if (safeFile != null) {
            withContext(Dispatchers.IO) { safeFile.readOrientedImageAspectRatio() }
        } else {
            null
        }
    }
    // Filled only by PhotoImage's load callback, so in the cutout branch it stays null and the
    // ratio there is the disk value or 1. Example: a 4000×3000 file tagged ROTATE_90 yields 0.75
    // from disk. Before that read finishes, a non-cutout photo uses loadedRatio if the image has
    // loaded, else 4/3.
    var loadedRatio by remember(cacheKey) { mutableStateOf<Float?>(null) }
    // Prefer the ratio read from disk, then the one reported by the loaded image.
    val aspectRatio = oriented
        ?: loadedRatio
        ?: if (entity.isCutout) 1f else 4f / 3f

    // BoxWithConstraints exposes the measured width so the content size can be computed from the
    // real available space.
    BoxWithConstraints(
        modifier = if (fixedHeight) {
            Modifier
                .fillMaxWidth()
                .height(maxHeight)
        } else {
            Modifier
                .fillMaxWidth()
                .heightIn(max = maxHeight)
        },
        contentAlignment = Alignment.Center,
    ) {
        // maxWidth comes from the measured constraints.
        val maxWidthDp = maxWidth.value
        // maxHeight here resolves to the function parameter, which takes precedence over the scope
        // property of the same name.
        val maxHeightDp = maxHeight.value

        // The sticker sits in an 8dp inset on every side, so 16dp is taken off each bound. With a
        // 360dp-wide box and a 284dp cap, the bounds are 344 × 268.
        if (entity.isCutout) {
            // coerceAtLeast(1f) keeps the bounds positive when less than 16dp is available, for
            // example a zero-width measure pass.
            val contentMaxW = (maxWidthDp - 16f).coerceAtLeast(1f)
            val contentMaxH = (maxHeightDp - 16f).coerceAtLeast(1f)
            val (cw, ch) = DetailPhotoLayoutMath.fitSizeWithinBounds(aspectRatio, contentMaxW, contentMaxH)
            // The frame is the fitted content plus the 16dp inset removed above, so the
            // padding(8.dp) inside StickerImage exactly fills the difference.
            val frameH = ch + 16f
            val frameW = cw + 16f
            // The outer box spans the full width at the frame's height, and the overlays take this
            // box's scope. Badges therefore pin to the corners of the whole row, not to the
            // sticker, while only the inner box is clickable.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(frameH.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(frameW.dp, frameH.dp)
                        .clickable(onClick = onClick),
                    contentAlignment = Alignment.Center,
                ) {
                    StickerImage(
                        file = safeFile,
                        contentDescription = displayTitle ?: fallbackTitle,
                        modifier = Modifier.fillMaxSize().padding(8.dp),
                        iconSize = 44.dp,
                    )
                }
                DetailPhotoOverlays(
                    scope = this,
                    entity = entity,
                    displayTitle = displayTitle,
                    badgeInset = 12.dp,
                )
            }
        } else {
            // 32dp is reserved on each axis. That covers the 8dp outer padding and 4dp frame
            // padding on both sides (24dp) and leaves 8dp more.
            val contentMaxW = (maxWidthDp - 32f).coerceAtLeast(1f)
            val contentMaxH = (maxHeightDp - 32f).coerceAtLeast(1f)
            val (cw, ch) = DetailPhotoLayoutMath.fitSizeWithinBounds(aspectRatio, contentMaxW, contentMaxH)
            val frameShape = RoundedCornerShape(14.dp)
            val imageShape = RoundedCornerShape(10.dp)
            // This box wraps its content without filling the width, so overlays placed through its
            // scope land on the corners of the framed photo. The whole frame is the tap target.
            Box(
                modifier = Modifier.clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.padding(8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The Surface's border color, showing through the 4dp inner padding, is the
                    // visible frame. The shadow comes from the modifier with a custom color, and
                    // the Surface's own elevations are zero.
                    Surface(
                        shape = frameShape,
                        color = colors.border,
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        modifier = Modifier.shadow(
                            elevation = 5.dp,
                            shape = frameShape,
                            ambientColor = colors.softShadow,
                            spotColor = colors.softShadow,
                        ),
                    ) {
                        // Fixing the image area at the fitted size keeps the frame from jumping
                        // when the bitmap arrives. The card color shows around a Fit-scaled image
                        // that does not fill the area.
                        Box(
                            modifier = Modifier
                                .padding(4.dp)
                                .size(cw.dp, ch.dp)
                                .clip(imageShape)
                                .background(colors.card),
                        ) {
                            // The ratio is written only when it differs from the stored one, which
                            // avoids a redundant state write each time the load callback fires.
                            PhotoImage(
                                file = safeFile,
                                contentDescription = displayTitle ?: fallbackTitle,
                                onImageLoaded = { bitmap ->
                                    if (loadedRatio != bitmap.aspectRatio) {
                                        loadedRatio = bitmap.aspectRatio
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                            )
                            // With no usable file, PhotoImage draws nothing, so a fixed caption is
                            // centered over the card background instead.
                            if (safeFile == null) {
                                Text(
                                    text = "图片未命中",
                                    style = ZhengdianTheme.typography.caption,
                                    color = colors.inkDim,
                                    modifier = Modifier.align(Alignment.Center),
                                )
                            }
                        }
                    }
                }
                DetailPhotoOverlays(
                    scope = this,
                    entity = entity,
                    displayTitle = displayTitle,
                    badgeInset = 12.dp,
                )
            }
        }
    }
}

/**
 * Takes the caller's BoxScope explicitly so align() places the badges inside that box even though
 * this is a separate composable. Each badge appears only when its data is present: archived at
 * top-start, food category at top-end, and title at bottom-center.
 */
@Composable
private fun DetailPhotoOverlays(
    scope: BoxScope,
    entity: PhotoEntity,
    displayTitle: String?,
    badgeInset: Dp,
) {
    val typography = ZhengdianTheme.typography
    val overlayLabelStyle = typography.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium)

    if (entity.archived) {
        Text(
            text = stringResource(R.string.label_archive_only),
            style = overlayLabelStyle,
            color = Color.White,
            maxLines = 1,
            modifier = with(scope) {
                // The first padding is the inset outside the pill. It comes before clip and
                // background so the dark fill starts inside it, and the last padding is the pill's
                // interior.
                Modifier
                    .align(Alignment.TopStart)
                    .padding(badgeInset)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.48f))
                    .padding(horizontal = 9.dp, vertical = 5.dp)
            },
        )
    }

    // The category pill pairs the icon from iconVector with the category's label resource.
    entity.foodCategory?.let { fc ->
        Row(
            modifier = with(scope) {
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(badgeInset)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.50f))
                    .padding(horizontal = 9.dp, vertical = 5.dp)
            },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                imageVector = fc.iconVector(),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color.White,
            )
            Text(
                text = stringResource(fc.labelRes),
                style = overlayLabelStyle,
                color = Color.White,
                maxLines = 1,
            )
        }
    }

    displayTitle?.let { title ->
        Text(
            text = title,
            modifier = with(scope) {
                // align is applied first, then 20dp side and 24dp bottom margins outside the pill.
                // One line with an ellipsis keeps a long name from growing the overlay.
                Modifier
                    .align(Alignment.BottomCenter)
            }
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 14.dp, vertical = 6.dp),
            style = typography.mealTitle.copy(
                fontSize = 16.sp,
                lineHeight = 20.sp,
            ),
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Row for the pickup value. When value is null, the placeholder is shown at 17sp; otherwise the
 * value is shown at 15sp in up to two lines. The row is clickable only when onClick is non-null,
 * and the sticker thumbnail appears only when both stickerFile and onClick are present, reusing
 * the same handler.
 */
@Composable
internal fun PickupInfoRow(
    value: String?,
    placeholder: String,
    stickerFile: File?,
    onClick: (() -> Unit)?,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // The click modifier comes before padding so the ripple and tap area cover the padded edges
    // too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // A fixed 20dp icon column matches DetailInfoRow, so text in both row types starts at the
        // same x position.
        Box(modifier = Modifier.width(20.dp), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Outlined.LocalCafe,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.inkDim,
            )
        }
        if (value == null) {
            Text(
                text = placeholder,
                color = colors.ink,
                style = typography.body.copy(fontSize = 17.sp, lineHeight = 23.sp),
                modifier = Modifier.weight(1f),
            )
        } else {
            Text(
                text = value,
                color = colors.ink,
                style = typography.body.copy(fontSize = 15.sp, lineHeight = 21.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
        stickerFile?.let { file ->
            if (onClick != null) {
                StickerOriginalThumb(file = file, onClick = onClick)
            }
        }
    }
}

/**
 * Icon-and-text row. When both flags are set, the note style wins because isNote is checked first.
 * Notes align to the top with a 2dp icon nudge so the icon lines up with the first line of wrapped
 * text.
 */
@Composable
internal fun DetailInfoRow(
    vector: ImageVector,
    text: String,
    isDate: Boolean = false,
    isNote: Boolean = false,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalAlignment = if (isNote) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Box(
            modifier = Modifier
                .width(20.dp)
                .padding(top = if (isNote) 2.dp else 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = vector,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.inkDim,
            )
        }
        Text(
            text = text,
            color = colors.ink,
            style = when {
                isNote -> typography.shikeNote.copy(fontSize = 17.sp, lineHeight = 24.sp)
                isDate -> typography.shikeDate.copy(fontSize = 17.sp, lineHeight = 23.sp)
                else -> typography.body.copy(fontSize = 17.sp, lineHeight = 23.sp)
            },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Small tappable preview of the sticker's original photo. The oriented ratio is read on the IO
 * dispatcher, and the image box is sized by fitStickerThumbSize within 52 × 44. Until the read
 * finishes, null is passed as the ratio.
 */
@Composable
private fun StickerOriginalThumb(
    file: File,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val description = stringResource(R.string.action_view_sticker_photo)
    val shape = RoundedCornerShape(8.5.dp)
    val imageShape = RoundedCornerShape(6.dp)
    val cacheKey = file.absolutePath
    // Keyed like DetailPhotoFrame's ratio, so a rewritten file is measured again.
    var aspectRatio by remember(cacheKey, file.lastModified()) { mutableStateOf<Float?>(null) }
    LaunchedEffect(cacheKey, file.lastModified()) {
        aspectRatio = withContext(Dispatchers.IO) { file.readOrientedImageAspectRatio() }
    }
    // The thumbnail size is recomputed only when the ratio changes.
    val (imageW, imageH) = remember(aspectRatio) {
        DetailPhotoLayoutMath.fitStickerThumbSize(aspectRatio, 52f, 44f)
    }
    // Shadow is applied before clip so the clip does not cut it off. The 2.5dp inner padding lets
    // the border color show as a mat around the cropped image, and the semantics label gives the
    // whole tap target a description.
    Box(
        modifier = modifier
            .shadow(
                elevation = 3.dp,
                shape = shape,
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow,
            )
            .clip(shape)
            .background(colors.border)
            .border(0.8.dp, colors.line.copy(alpha = 0.55f), shape)
            .clickable(onClick = onClick)
            .padding(2.5.dp)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.TopStart,
    ) {
        AsyncImage(
            model = file,
            contentDescription = description,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(imageW.dp, imageH.dp)
                .clip(imageShape),
        )
    }
}

/**
 * Cup-style card for a pickup entry, showing brand, mode badge, pickup code, title and spec chips.
 * Hero mode enlarges the code and hides the sticker thumbnail.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CupStickerDetailCard(
    item: EntryWithPhotos,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    isHero: Boolean = false,
    stickerFile: File? = null,
    onStickerClick: (() -> Unit)? = null,
) {
    val typography = ZhengdianTheme.typography
    // The tone is seeded by the entry id's hashCode, so the same entry gets the same paper palette
    // on every recomposition; isDark selects the light or dark palette.
    val paletteSet = CupPaperTone.forSeed(item.entry.id.hashCode())
    val p = paletteSet.palette(isDark)
    val defaultTitle = stringResource(R.string.default_meal_title)
    val shape = RoundedCornerShape(14.dp)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(p.paper)
            .border(1.dp, p.cardBorder, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the brand label when a brand is set, otherwise the generic cup label.
            Text(
                text = item.pickupBrandValue?.let { stringResource(it.labelRes) }
                    ?: stringResource(R.string.label_cup_no),
                color = p.dim,
                style = typography.caption,
            )
            item.pickupModeValue?.let { mode ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(p.modeBadgeBg)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = stringResource(mode.labelRes),
                        color = p.modeBadgeText,
                        style = typography.caption,
                    )
                }
            }
        }
        // A null pickup code leaves just "#".
        val cupCode = "#" + item.entry.pickupCode.orEmpty()
        val heroCodeStyle = if (isHero) {
            // The length includes the "#". For example, "#A12" (length 4) gets 36sp with a 42sp
            // line height, and "#A1234" (length 6) gets 26sp with a 32sp line height.
            val heroFontSize = if (cupCode.length <= 5) 36.sp else 26.sp
            typography.heroNumber.copy(
                fontSize = heroFontSize,
                lineHeight = (heroFontSize.value + 6f).sp,
            )
        } else {
            typography.heroNumber
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the code take the space left by the thumbnail and ellipsize instead
            // of pushing the thumbnail out.
            Text(
                text = cupCode,
                color = p.ink,
                style = heroCodeStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The thumbnail needs non-hero mode plus both a file and a click handler.
            if (!isHero && stickerFile != null && onStickerClick != null) {
                Spacer(modifier = Modifier.width(10.dp))
                StickerOriginalThumb(file = stickerFile, onClick = onStickerClick)
            }
        }
        HorizontalDivider(color = p.divider)
        Text(
            text = item.displayTitle(defaultTitle),
            color = p.ink,
            style = typography.mealTitle,
        )
        // Specs wrap onto new lines as chips, and nothing is drawn when the list is empty.
        val pickupSpecItems = item.pickupSpecItems
        if (pickupSpecItems.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                pickupSpecItems.forEach { spec ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(p.specFill)
                            .border(1.dp, p.specBorder, RoundedCornerShape(6.dp))
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = spec,
                            color = p.ink,
                            style = typography.caption,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding a FoodCategory constant stops compilation here until it
 * gets an icon.
 */
private fun FoodCategory.iconVector(): ImageVector = when (this) {
    FoodCategory.MEAL -> Icons.Outlined.Restaurant
    FoodCategory.DRINK -> Icons.Outlined.LocalCafe
    FoodCategory.DESSERT -> Icons.Outlined.Cake
}

/**
 * Returns displayed width ÷ height, or null if the bounds are unusable or anything throws. Only
 * the header is decoded, with no pixel allocation. Example: 4000×3000 with ROTATE_90 gives
 * 3000/4000 = 0.75; with normal orientation it gives 4000/3000 ≈ 1.33.
 */
internal fun File.readOrientedImageAspectRatio(): Float? {
    return runCatching {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(absolutePath, options)
        val width = options.outWidth
        val height = options.outHeight
        // When the file cannot be decoded, outWidth/outHeight are not positive, and that is
        // reported as null instead of dividing by zero.
        if (width <= 0 || height <= 0) return@runCatching null
        // The EXIF read is wrapped separately, so a failure there keeps the valid bounds and
        // assumes normal orientation.
        val orientation = runCatching {
            val exif = ExifInterface(absolutePath)
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // These orientations are rotated by 90°, so the displayed width and height swap.
        val swapWh = orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
            orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
            orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
            orientation == ExifInterface.ORIENTATION_TRANSVERSE
        val displayW = if (swapWh) height.toFloat() else width.toFloat()
        val displayH = if (swapWh) width.toFloat() else height.toFloat()
        displayW / displayH
    }.getOrNull()
}

/** 图像的宽高比，宽除以高。 */
private val Size.aspectRatio: Float
    get() = width / height

/**
 * 按比例完整显示的照片；文件为空时什么也不画。加载成功后把图像的像素尺寸交给 [onImageLoaded]。
 */
@Composable
private fun PhotoImage(
    file: File?,
    contentDescription: String?,
    onImageLoaded: (Size) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Draws nothing for a null file; callers supply their own placeholder.
    if (file == null) return
    AsyncImage(
        model = file,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
        onSuccess = { state ->
            val drawable = state.result.drawable
            if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                // Only positive intrinsic sizes are reported, so Size.aspectRatio never divides by
                // zero, and drawables without an intrinsic size are skipped.
                onImageLoaded(Size(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat()))
            }
        },
    )
}
