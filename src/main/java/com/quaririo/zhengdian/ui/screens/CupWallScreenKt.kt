/*
 * Turns a pickup code and a list of saved entries into a scrolling page of large cup cards, and
 * supplies the text, aspect and colour helpers that card drawing relies on. CupCodeEntriesScreen
 * passes the entries through entriesForCupCode, which keeps the matching ones newest first. Each
 * kept entry is then resolved into photo files, a drink name from resolveCupDrinkName and two date
 * labels before BigCupWallCard draws it. The card's photo height comes from
 * resolveStickerCardAspect, which reads image bounds and EXIF orientation and leaves the maths to
 * computeCupStickerCardAspect. Brand resolution in resolveStrictCupBrand and palette choice in
 * pastelCupPalette check in the same order: an explicit brand, then PickupBrand.detect, then
 * literal text hints.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.exifinterface.media.ExifInterface
import coil.compose.AsyncImage
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupCode
import com.quaririo.zhengdian.ui.theme.CupPaperPalette
import com.quaririo.zhengdian.ui.theme.CupPaperTone
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// This file holds part of the CupWallScreenKt class: small state readers and writers for the
// cup wall, the pickup-code entry filter and sort, sticker aspect resolution, and the screen
// that lists the entries for one cup code.

private fun setVisualStyleState(state: MutableState<CupStickerVisualStyle>, style: CupStickerVisualStyle) {
    state.value = style
}

private fun visualStyleOf(state: MutableState<CupStickerVisualStyle>): CupStickerVisualStyle = state.value

/** 选择贴纸风格：外部未接管时，更新本地状态并写入偏好 */
private fun pickVisualStyle(
    onPickVisualStyle: ((CupStickerVisualStyle) -> Unit)?,
    context: Context,
    state: MutableState<CupStickerVisualStyle>,
    next: CupStickerVisualStyle,
) {
    // When a caller supplies a handler, it owns the change entirely: neither the local state nor
    // the stored preference is touched here.
    if (onPickVisualStyle != null) {
        onPickVisualStyle(next)
    } else {
        setVisualStyleState(state, next)
        // apply() writes asynchronously, so the in-memory state set above already holds the new
        // style before the write lands; the style is stored by its rawValue under the
        // cupWallVisualStyle key.
        context.getSharedPreferences("zhengdian_prefs", Context.MODE_PRIVATE).edit()
            .putString("cupWallVisualStyle", next.rawValue).apply()
    }
}

private fun posterTargetOf(state: MutableState<CollectionPosterTarget>): CollectionPosterTarget = state.value

/**
 * Each of these readers returns state.value as it is, with no defaulting or conversion.
 */
internal fun wallModeOf(state: MutableState<CupWallMode>): CupWallMode = state.value

internal fun monthOf(state: MutableState<YearMonth>): YearMonth = state.value

internal fun slotFilterOf(state: MutableState<CupSlotFilter>): CupSlotFilter = state.value

internal fun integerOf(state: MutableState<Int?>): Int? = state.value

internal fun booleanOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Keeps entries whose pickup code matches code and orders them newest first by datetime. When code
 * yields a wall number, any raw code that PickupCode.wallNumber maps to the same value matches,
 * even if its text differs; otherwise the trimmed strings must be equal. Entries with a null or
 * blank code never match.
 */
fun entriesForCupCode(entries: List<EntryWithPhotos>, code: String): List<EntryWithPhotos> {
    // Computed once outside the filter; null here means code is compared as plain trimmed text
    // below.
    val wall = PickupCode.wallNumber(code)
    val ci = code.trim()
    return entries
        .filter { ew ->
            val raw = ew.entry.pickupCode?.trim().orEmpty()
            when {
                // Checked first, so blank codes are dropped even when code has a wall number.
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
    // Non-positive sizes, such as the -1 that BitmapFactory reports when it cannot decode bounds,
    // fall back to the 16:19 ratio used throughout this file.
    if (width <= 0 || height <= 0) return 16f / 19f
    // These four EXIF orientations turn the image on its side, so its displayed width is the
    // stored height.
    val swapped = exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ||
        exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ||
        exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE ||
        exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE
    val outW = if (swapped) height else width
    val outH = if (swapped) width else height
    if (outW <= 0 || outH <= 0) return 16f / 19f
    // Clamped so very wide or very tall images still give a usable card. Example: a 4000x3000
    // photo tagged ROTATE_90 becomes 3000/4000 = 0.75, while an unrotated 4000x1000 photo gives
    // 4.0, which is clamped to 1.6.
    return (outW.toFloat() / outH.toFloat()).coerceIn(0.48f, 1.6f)
}

/** 饮品名：优先贴纸名，其次日记标题，再以品牌名兜底 */
fun resolveCupDrinkName(item: EntryWithPhotos, brandLabel: String?): String? {
    // Walks the photos in sortedPhotos order and stops at the first name that is non-blank after
    // trimming.
    val fromSticker = item.sortedPhotos.asSequence()
        .mapNotNull { photo -> photo.name?.trim()?.takeIf { it.isNotEmpty() } }
        .firstOrNull()
    if (fromSticker != null) return fromSticker
    val fromTitle = item.entry.title.trim()
    if (fromTitle.isNotEmpty()) return fromTitle
    // May be null, or empty when the caller passes orEmpty() as CupCodeEntriesScreen does;
    // BigCupWallCard hides a blank drink name.
    return brandLabel
}

/**
 * A missing file, a directory or any exception yields 16:19. inJustDecodeBounds makes
 * BitmapFactory read only the header, so no pixel buffer is allocated.
 */
internal fun resolveStickerCardAspect(file: File): Float = runCatching {
    if (!file.exists() || !file.isFile) return@runCatching 16f / 19f
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    // Nested runCatching, so unreadable EXIF only loses the rotation and the decoded bounds are
    // still used.
    val exifOrientation = runCatching {
        ExifInterface(file).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    // If decoding failed, outWidth and outHeight stay -1 and computeCupStickerCardAspect returns
    // 16:19.
    computeCupStickerCardAspect(bounds.outWidth, bounds.outHeight, exifOrientation)
}.getOrDefault(16f / 19f)

/**
 * Shows every entry for one pickup code as a BigCupWallCard, newest first, or a single empty card
 * when none match. Tapping a card's photo opens all of that entry's resolvable photos in the
 * fullscreen viewer, each with the same sticker caption. Tapping its text passes the entry id to
 * onEntryClick. Back and both taps trigger the haptic before acting.
 */
@OptIn(ExperimentalMaterial3Api::class)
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
    // Resolved here, in composable scope, because the onTopPress callback below is not composable
    // and cannot call stringResource.
    val viewerStickerGalleryLabel = stringResource(R.string.label_sticker_photo)
    // The filter runs again only when code or the entries list changes, not on every
    // recomposition.
    val filtered = remember(code, entries) { entriesForCupCode(entries, code) }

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
                            haptic()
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
        // Insets are zeroed on both the Scaffold and the app bar, so navigationBarsPadding above
        // is the only system inset the list gets.
        LazyColumn(
            modifier = contentModifier,
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (filtered.isEmpty()) {
                item(key = "empty_code_entries") {
                    EmptyCupWallCard(title = stringResource(R.string.empty_no_cup_stickers))
                }
            } else {
                // Keyed by entry id so each card keeps its remembered values when the list
                // reorders or grows.
                items(filtered.size, key = { filtered[it].entry.id }) { index ->
                    val item = filtered[index]
                    // The sticker is the first photo with a non-blank thumbnail path. That
                    // condition is what the !! on fileName below relies on.
                    val sticker = remember(item.entry.id, item.sortedPhotos) {
                        item.sortedPhotos.firstOrNull { !it.fileName.isNullOrBlank() }
                    }
                    // Only photos with a null fileName are dropped here; the sticker lookup above
                    // also skips blank ones.
                    val entryPhotoPaths = remember(item.sortedPhotos) {
                        item.sortedPhotos.mapNotNull { it.fileName }
                    }
                    // Paths for which resolvePhoto returns null are dropped, so the viewer list
                    // can be shorter than the photo list. This recomputes whenever a new
                    // resolvePhoto lambda is passed.
                    val entryPhotoFiles = remember(entryPhotoPaths, resolvePhoto) {
                        entryPhotoPaths.mapNotNull { resolvePhoto(it) }
                    }
                    // An empty string when the entry has no brand, which BigCupWallCard treats as
                    // no brand label.
                    val brandLabel = item.pickupBrandValue?.let { stringResource(it.labelRes) }.orEmpty()
                    // The entry's own photo files are passed too, so the card can fall back to the
                    // first of them when the sticker file does not resolve.
                    BigCupWallCard(
                        entryPhotoFiles = entryPhotoFiles,
                        mainPhotoFile = sticker?.let { resolvePhoto(it.fileName!!) },
                        brandName = brandLabel,
                        drinkName = resolveCupDrinkName(item, brandLabel = brandLabel),
                        pickCode = code,
                        stickerVisualStyle = null,
                        onPickStickerVisualStyle = {},
                        savedDateText = formatCupWallSavedLabel(item.entry.datetime),
                        entrySubtitle = item.coverPhoto?.foodCategory?.let { stringResource(it.labelRes) }.orEmpty(),
                        entryTimeLabel = formatCupRelativeTime(item.entry.datetime),
                        liked = false,
                        isDark = isDark,
                        onGoldTapPress = { _, _ -> },
                        onTopPress = {
                            haptic()
                            viewerCtrl.showPhotos(
                                photoFiles = entryPhotoFiles,
                                initialIndex = 0,
                                captions = entryPhotoFiles.map { viewerStickerGalleryLabel },
                            )
                        },
                        onBottomPress = {
                            haptic()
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

// 签位的粉彩配色。
private val PASTEL_CUP_SLOTS = listOf(
    PastelSlotSpec(4293324792L, 4280562242L, 4280496190L, 4293977814L),
    PastelSlotSpec(4294370786L, 4282001188L, 4282001446L, 4293977814L),
    PastelSlotSpec(4293259232L, 4280693796L, 4280628005L, 4293977814L),
    PastelSlotSpec(4294439124L, 4281872158L, 4281872673L, 4293977814L),
    PastelSlotSpec(4294045158L, 4281346339L, 4281478182L, 4293977814L),
)

/**
 * A centred placeholder card with an inbox icon when isTray is set and a cup icon otherwise, then
 * the title, then the subtitle only when it is not blank.
 */
@Composable
internal fun EmptyCupWallCard(
    title: String,
    subtitle: String? = null,
    isTray: Boolean = false,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.card,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative, so it has no content description; the title carries the meaning.
            Icon(
                imageVector = if (isTray) Icons.Outlined.Inbox else Icons.Outlined.LocalCafe,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = colors.inkFaint,
            )
            Text(
                title,
                color = colors.ink,
                style = typography.sectionTitle,
                textAlign = TextAlign.Center,
            )
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    color = colors.inkDim,
                    style = typography.caption,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

// Prefixes "#" to codes that look like wall numbers or start with a letter or digit.
internal fun formatCupStickerHeadlineCode(rawCode: String?): String? {
    // Trimming first means "  12 " is shown as "#12" without the spaces. Null or blank input
    // returns null, and BigCupWallCard then shows the raw code instead.
    val code = rawCode?.trim().orEmpty()
    if (code.isBlank()) return null
    return when {
        // Codes that already have the prefix are returned unchanged, so "#" is never doubled.
        code.startsWith("#") -> code
        // Example: "A7" becomes "#A7", while a code starting with a symbol, such as "*7", stays as
        // it is unless wallNumber parses it.
        PickupCode.wallNumber(code) != null || code.firstOrNull()?.isLetterOrDigit() == true -> "#$code"
        else -> code
    }
}

/**
 * Returns a brand and display label only when one can be pinned down, and OTHER never counts as a
 * result. The checks run in order: the explicit brand, then PickupBrand.detect on the three texts,
 * then two literal text hints. Those hints have no enum constant, so they come back with a null
 * brand and a fixed label. Null is returned when nothing matches, including when all inputs are
 * null.
 */
internal fun resolveStrictCupBrand(
    explicitBrand: PickupBrand?,
    pickupBrandRaw: String?,
    store: String?,
    drinkName: String?,
    brandLabelResolver: (PickupBrand) -> String,
): ResolvedCupStickerBrand? {
    if (explicitBrand != null && explicitBrand != PickupBrand.OTHER) {
        return ResolvedCupStickerBrand(explicitBrand, brandLabelResolver(explicitBrand))
    }
    val detected = PickupBrand.detect(pickupBrandRaw, store, drinkName)
    if (detected != null && detected != PickupBrand.OTHER) {
        return ResolvedCupStickerBrand(detected, brandLabelResolver(detected))
    }
    // Nulls are dropped and the rest joined with spaces, so one contains() check covers all three
    // fields.
    val raw = listOfNotNull(pickupBrandRaw, store, drinkName).joinToString(" ")
    return when {
        // Three spellings of the same hint map to one traditional-script label, which
        // strictBrandDotColor recognises by exact match.
        raw.contains("一点点") || raw.contains("1点点") || raw.contains("1點點") -> {
            ResolvedCupStickerBrand(null, "1點點")
        }
        raw.contains("爷爷不泡茶") -> {
            ResolvedCupStickerBrand(null, "爷爷不泡茶")
        }
        else -> null
    }
}

// Unknown brands fall back to text hints, then to a slot derived from the seed.
internal fun pastelCupPalette(
    brand: PickupBrand?,
    rawTextHint: String,
    seed: Int,
    darkTheme: Boolean,
): CupPaperPalette {
    // An explicit non-OTHER brand wins; otherwise detection runs on the hint text. Two brands and
    // two text hints have fixed slots, and everything else is spread over the five slots by seed.
    // floorMod keeps the index in 0..4 even for negative seeds: seed -7 gives 3, where % would
    // give -2.
    val slotIndex =
        when (brand?.takeIf { it != PickupBrand.OTHER } ?: PickupBrand.detect(rawTextHint)) {
            PickupBrand.NAYUKI -> 0
            PickupBrand.CHAGEE -> 3
            else ->
                when {
                    rawTextHint.contains("爷爷不泡茶") -> 0
                    rawTextHint.contains("一点点") ||
                        rawTextHint.contains("1点点") ||
                        rawTextHint.contains("1點點") -> 2
                    else -> Math.floorMod(seed, PASTEL_CUP_SLOTS.size)
                }
        }
    // The index is always in bounds, because the fixed indices are below five and floorMod covers
    // the rest.
    val slot = PASTEL_CUP_SLOTS[slotIndex]
    val paper = Color(if (darkTheme) slot.darkPaper else slot.lightPaper)
    val ink = Color(if (darkTheme) slot.darkInk else slot.lightInk)
    // The third colour is the ink at low alpha, slightly stronger in the dark theme (0.12 against
    // 0.09).
    return CupPaperPalette(
        paper,
        ink,
        ink.copy(alpha = if (darkTheme) 0.12f else 0.09f),
    )
}

/**
 * A known brand uses its own badge colour. The two brandless labels from resolveStrictCupBrand
 * borrow the badge colours of fixed enum brands, and any other label gets the null-brand colour
 * from CupPaperTone.
 */
internal fun strictBrandDotColor(brand: PickupBrand?, displayLabel: String?, isDarkTheme: Boolean) =
    when {
        brand != null -> brandBadgeColor(brand, isDarkTheme)
        displayLabel == "1點點" -> brandBadgeColor(PickupBrand.NAYUKI, isDarkTheme)
        displayLabel == "爷爷不泡茶" -> brandBadgeColor(PickupBrand.CHABAIDAO, isDarkTheme)
        else -> brandBadgeColor(null, isDarkTheme)
    }

internal fun brandBadgeColor(brand: PickupBrand?, isDarkTheme: Boolean) =
    Color(CupPaperTone.brandBadgeArgb(brand, isDarkTheme))

/**
 * Unlike pastelCupPalette, this takes its tone straight from CupPaperTone, with no text hints or
 * seed.
 */
internal fun primaryToneForBrand(brand: PickupBrand?, isDarkTheme: Boolean) =
    CupPaperTone.primaryForBrand(brand).palette(isDarkTheme)

/**
 * The hint combines the stored brand text, store, title and cover photo name. The seed is the
 * entry id's String hashCode, which is stable, so an unbranded entry keeps the same pastel slot
 * across recompositions and launches.
 */
internal fun toneForEntry(item: EntryWithPhotos, isDarkTheme: Boolean) =
    pastelCupPalette(
        brand = item.pickupBrandValue,
        rawTextHint =
            listOfNotNull(
                item.entry.pickupBrand,
                item.entry.store,
                item.entry.title,
                item.coverPhoto?.name,
            ).joinToString(" "),
        seed = item.entry.id.hashCode(),
        darkTheme = isDarkTheme,
    )

/** 保存日期，例如 "2026/03/07"，按设备时区。 */
internal fun formatCupWallSavedLabel(datetime: Long): String =
    Instant.ofEpochMilli(datetime).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))

/** 距今多久：一分钟内为「刚刚」，其后按分钟、小时、天，超过 30 天给出月/日。 */
internal fun formatCupRelativeTime(datetime: Long, now: Long = System.currentTimeMillis()): String {
    // A negative difference from a future timestamp is clamped to zero and reads as just now.
    // Integer division rounds each unit down: 119 minutes gives 1 hour and 47 hours gives 1 day.
    val minutes = (now - datetime).coerceAtLeast(0L) / 60_000L
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "${minutes} 分钟前"
        minutes < 24 * 60 -> "${minutes / 60} 小时前"
        // 30 * 24 * 60 = 43200 minutes; from then on only month and day are shown, with no year.
        minutes < 30 * 24 * 60 -> "${minutes / (24 * 60)} 天前"
        else -> Instant.ofEpochMilli(datetime).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM/dd"))
    }
}

/**
 * 取码页的大卡：上半是贴纸照片，点开全屏；下半是取码、品牌、饮品名与时间，点开记录。
 * 取码页是唯一的调用方，样式、喜欢、金色轻点、存海报与拖动在那里都是固定值或空操作。
 */
@Composable
internal fun BigCupWallCard(
    entryPhotoFiles: List<File>,
    mainPhotoFile: File?,
    brandName: String,
    drinkName: String?,
    pickCode: String,
    stickerVisualStyle: CupStickerVisualStyle?,
    onPickStickerVisualStyle: (CupStickerVisualStyle) -> Unit,
    savedDateText: String,
    entrySubtitle: String,
    entryTimeLabel: String,
    liked: Boolean,
    isDark: Boolean,
    onGoldTapPress: (Float, Float) -> Unit,
    onTopPress: () -> Unit,
    onBottomPress: () -> Unit,
    onSavePoster: () -> Unit,
    onDragStateChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val shape = RoundedCornerShape(18.dp)
    // Falls back to the first entry photo when no sticker file was resolved; if both are missing,
    // the top half shows the pick code instead.
    val photo = mainPhotoFile ?: entryPhotoFiles.firstOrNull()
    Column(
        modifier = modifier
            .widthIn(max = 360.dp)
            .fillMaxWidth()
            .shadow(4.dp, shape, ambientColor = colors.softShadow, spotColor = colors.softShadow)
            .clip(shape)
            .background(colors.card)
            .border(0.8.dp, colors.line.copy(alpha = 0.6f), shape),
    ) {
        // Keyed by path so the file header and EXIF are read again only when the photo changes.
        val aspect = remember(photo?.path) { photo?.let(::resolveStickerCardAspect) ?: (16f / 19f) }
        // aspectRatio derives the height from the full width, so a ratio of 0.75 on a 360 dp card
        // gives a 480 dp photo area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspect)
                .background(if (isDark) Color(0xFF28211B) else Color(0xFFF6F1E7))
                .clickable(onClick = onTopPress),
            contentAlignment = Alignment.Center,
        ) {
            if (photo != null) {
                // Fit plus padding keeps the whole sticker visible even when the image differs
                // from the computed ratio.
                AsyncImage(
                    model = photo,
                    contentDescription = drinkName,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text(pickCode, style = typography.heroNumber, color = colors.inkFaint, maxLines = 1)
            }
        }
        // The lower half has its own click target, separate from the photo above, so each half
        // leads to a different action.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onBottomPress)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The formatter returns null only for a blank code, and then the raw code is shown
                // as it is.
                Text(
                    formatCupStickerHeadlineCode(pickCode) ?: pickCode,
                    style = typography.mealTitle.copy(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold),
                    color = colors.ink,
                    maxLines = 1,
                )
                // The weighted spacer pushes the brand label to the right edge.
                Spacer(Modifier.weight(1f))
                if (brandName.isNotBlank()) {
                    Text(brandName, style = typography.caption, color = colors.inkDim, maxLines = 1)
                }
            }
            // The drink name may take two lines and is cut with an ellipsis beyond that.
            if (!drinkName.isNullOrBlank()) {
                Text(drinkName, style = typography.body, color = colors.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (entrySubtitle.isNotBlank()) {
                Text(entrySubtitle, style = typography.caption, color = colors.inkDim, maxLines = 1)
            }
            // The saved date sits on the left and the relative time on the right.
            Row {
                Text(savedDateText, style = typography.caption, color = colors.inkFaint)
                Spacer(Modifier.weight(1f))
                Text(entryTimeLabel, style = typography.caption, color = colors.inkFaint)
            }
        }
    }
}
