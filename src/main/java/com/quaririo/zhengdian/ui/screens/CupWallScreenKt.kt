package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.exifinterface.media.ExifInterface
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.domain.PickupCode
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.time.YearMonth

// This file holds part of the CupWallScreenKt class: small state readers and writers for the
// cup wall, the pickup-code entry filter and sort, sticker aspect resolution, and the screen
// that lists the entries for one cup code.

// Used here, declared in other parts:
//   private fun setVisualStyleState(state: MutableState<CupStickerVisualStyle>, style: CupStickerVisualStyle)

private fun visualStyleOf(state: MutableState<CupStickerVisualStyle>): CupStickerVisualStyle = state.value

/** 选择贴纸风格：外部未接管时，更新本地状态并写入偏好 */
private fun pickVisualStyle(
    onPickVisualStyle: ((CupStickerVisualStyle) -> Unit)?,
    context: Context,
    state: MutableState<CupStickerVisualStyle>,
    next: CupStickerVisualStyle,
) {
    // When a callback is supplied, the caller owns the change. Local state and preferences are
    // left untouched.
    if (onPickVisualStyle != null) {
        onPickVisualStyle(next)
    } else {
        setVisualStyleState(state, next)
        // The style is stored as its rawValue string. apply() writes asynchronously, so the write
        // may not be on disk when this returns.
        context.getSharedPreferences("zhengdian_prefs", Context.MODE_PRIVATE).edit()
            .putString("cupWallVisualStyle", next.rawValue).apply()
    }
}

private fun posterTargetOf(state: MutableState<CollectionPosterTarget>): CollectionPosterTarget = state.value

internal fun wallModeOf(state: MutableState<CupWallMode>): CupWallMode = state.value

internal fun monthOf(state: MutableState<YearMonth>): YearMonth = state.value

internal fun slotFilterOf(state: MutableState<CupSlotFilter>): CupSlotFilter = state.value

internal fun integerOf(state: MutableState<Int?>): Int? = state.value

internal fun booleanOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun entriesForCupCode(entries: List<EntryWithPhotos>, code: String): List<EntryWithPhotos> {
    // If the code yields a wall number, entries match on wall number. Otherwise they match on the
    // exact trimmed code text.
    val wall = PickupCode.wallNumber(code)
    val ci = code.trim()
    return entries
        .filter { ew ->
            val raw = ew.entry.pickupCode?.trim().orEmpty()
            when {
                // Entries with a missing or blank pickup code never match, even when the code
                // being searched is blank.
                raw.isEmpty() -> false
                wall != null -> PickupCode.wallNumber(raw) == wall
                else -> raw == ci
            }
        }
        .sortedByDescending { it.entry.datetime }
}

/**
 * 横拍原始为宽屏时落图又按姿态变竖板，构图比例要按「矫正后」的长宽参与贴纸框。
 */
fun computeCupStickerCardAspect(
    width: Int,
    height: Int,
    exifOrientation: Int = ExifInterface.ORIENTATION_NORMAL,
): Float {
    // A non-positive size means the bounds could not be read. BitmapFactory leaves outWidth and
    // outHeight at -1 when decoding fails, so the card falls back to the default 16:19 frame.
    if (width <= 0 || height <= 0) return 16f / 19f
    // These four EXIF orientations display the image turned a quarter turn, so width and height
    // trade places. For example, 4000×3000 with ROTATE_90 becomes 3000×4000, giving an aspect of
    // 0.75.
    val swapped = exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ||
        exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ||
        exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE ||
        exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE
    val outW = if (swapped) height else width
    val outH = if (swapped) width else height
    if (outW <= 0 || outH <= 0) return 16f / 19f
    // The aspect is clamped so extreme images cannot make a card absurdly tall or wide. For
    // example, 1000×3000 gives 0.333, which is clamped to 0.48, and 4000×1000 gives 4.0, which is
    // clamped to 1.6.
    return (outW.toFloat() / outH.toFloat()).coerceIn(0.48f, 1.6f)
}

/** 饮品名：优先贴纸名，其次日记标题，再以品牌名兜底 */
fun resolveCupDrinkName(item: EntryWithPhotos, brandLabel: String?): String? {
    // This takes the first non-blank photo name in sortedPhotos order, trimmed. Blank names are
    // skipped rather than returned.
    val fromSticker = item.sortedPhotos.asSequence()
        .mapNotNull { photo -> photo.name?.trim()?.takeIf { it.isNotEmpty() } }
        .firstOrNull()
    if (fromSticker != null) return fromSticker
    val fromTitle = item.entry.title.trim()
    if (fromTitle.isNotEmpty()) return fromTitle
    // This may be null when the caller passes no brand label.
    return brandLabel
}

/**
 * Any exception while reading the file gives the default 16:19 aspect instead of propagating.
 */
internal fun resolveStickerCardAspect(file: File): Float = runCatching {
    if (!file.exists() || !file.isFile) return@runCatching 16f / 19f
    // inJustDecodeBounds reads only the header dimensions and allocates no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    // An unreadable EXIF block is treated as normal orientation, so the aspect still comes from
    // the raw bounds.
    val exifOrientation = runCatching {
        ExifInterface(file).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    computeCupStickerCardAspect(bounds.outWidth, bounds.outHeight, exifOrientation)
}.getOrDefault(16f / 19f)

@Composable
fun CupCodeEntriesScreen(
    code: String,
    entries: List<EntryWithPhotos>,
    resolvePhoto: (String) -> File?,
    onBack: () -> Unit,
    onEntryClick: (String) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val isDark = ZhengdianTheme.isDark
    val haptic = rememberShikeHaptic()
    val viewerCtrl = LocalFullscreenViewerController.current
    val viewerStickerGalleryLabel = stringResource(R.string.label_sticker_photo)
    // The filter and sort rerun only when the code or the entry list changes.
    val filtered = remember(code, entries) { entriesForCupCode(entries, code) }

    // Zero insets on the scaffold and top bar mean the system bars are not padded here. Only the
    // navigation bar is, through the content modifier.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = "取码 $code",
                        style = typography.h2.copy(fontSize = 24.sp, lineHeight = 40.sp),
                        color = colors.teaInk,
                        maxLines = 1,
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            triggerAppHaptic(haptic)
                            onBack()
                        },
                        modifier = Modifier.size(40.dp),
                    ) {
                        Icon(
                            imageVector = Lucide.ChevronLeft,
                            contentDescription = "返回",
                            tint = colors.ink,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color.Transparent,
                    scrolledContainerColor = colors.paper.copy(alpha = 0.94f),
                    titleContentColor = colors.ink,
                ),
                windowInsets = WindowInsets(0, 0, 0, 0),
            )
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        val contentModifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .navigationBarsPadding()
        LazyColumn(
            modifier = contentModifier,
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty match shows a single placeholder item under a fixed key.
            if (filtered.isEmpty()) {
                item(key = "empty_code_entries") {
                    CupWallEmptyEntries()
                }
            } else {
                // Item keys are entry ids, so ids must be unique within the filtered list.
                items(filtered.size, key = { filtered[it].entry.id }) { index ->
                    val item = filtered[index]
                    // The sticker is the first photo with a non-blank thumbnail path. That
                    // condition is what the !! on thumbnailPath below relies on.
                    val sticker = remember(item.entry.id) {
                        item.sortedPhotos.firstOrNull { !it.thumbnailPath.isNullOrBlank() }
                    }
                    val entryPhotoPaths = remember(item.sortedPhotos) {
                        item.sortedPhotos.map { it.path }
                    }
                    // Paths that resolvePhoto cannot map are dropped. The file list can therefore
                    // be shorter than entryPhotoPaths, which the viewer still receives in full.
                    val entryPhotoFiles = remember(entryPhotoPaths, resolvePhoto) {
                        entryPhotoPaths.mapNotNull { resolvePhoto(it) }
                    }
                    // On this screen, styling, liking, gold taps, poster saving and dragging are
                    // all fixed values or no-ops. Only the top and bottom presses act.
                    BigCupWallCard(
                        entryPhotoFiles = entryPhotoFiles,
                        mainPhotoFile = sticker?.let { resolvePhoto(it.thumbnailPath!!) },
                        brandName = item.entry.brandName.orEmpty(),
                        drinkName = resolveCupDrinkName(item, brandLabel = item.entry.brandName.orEmpty()),
                        pickCode = code,
                        stickerVisualStyle = null,
                        onPickStickerVisualStyle = {},
                        savedDateText = formatCupWallSavedLabel(item.entry.datetime),
                        entrySubtitle = item.entry.categoryName.orEmpty(),
                        entryTimeLabel = formatCupRelativeTime(item.entry.datetime),
                        liked = false,
                        isDark = isDark,
                        onGoldTapPress = { _, _ -> },
                        onTopPress = {
                            triggerAppHaptic(haptic)
                            viewerCtrl.openWithGallery(
                                paths = entryPhotoPaths,
                                startIndex = 0,
                                preferredThumbnailPath = null,
                                galleryLabel = viewerStickerGalleryLabel,
                                areaKey = null,
                            )
                        },
                        onBottomPress = {
                            triggerAppHaptic(haptic)
                            onEntryClick(item.entry.id)
                        },
                        onSavePoster = {},
                        onDragStateChanged = { },
                        modifier = Modifier.padding(bottom = 12.dp)
                    )
                }
            }
        }
    }
}
