/*
 * Picks a font family from a user preference and builds two sets of text styles from a family: a
 * custom ShikeTypography and a Material 3 Typography. rememberShikeFontFamily resolves the
 * preference during composition, loading either a bundled asset font or a font file from app
 * storage, and falls back when loading fails. Both builders use the given family for titles,
 * headings and body text. Captions, labels, metrics and dates stay on the platform sans-serif
 * whatever the preference.
 */
package com.quaririo.zhengdian.ui.theme

import android.content.Context
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.io.File

fun loadBundledNotoSerif(context: Context): FontFamily {
    // Any exception while building the asset font is caught, and the platform serif is returned
    // instead, so callers always receive a non-null family.
    val serif = runCatching {
        FontFamily(
            Font(
                path = "NotoSerifSC-SemiBold.ttf",
                assetManager = context.assets,
                weight = FontWeight.SemiBold,
            )
        )
    }.getOrDefault(FontFamily.Serif)
    return serif
}

fun loadOnDemandWenkaiOrNull(context: Context): FontFamily? {
    val fontFile = File(File(context.filesDir, "fonts"), "LXGWWenKaiScreen.ttf")
    // A missing or zero-length file counts as not available, and null lets the caller pick a
    // fallback instead of failing.
    if (!fontFile.exists() || fontFile.length() == 0L) return null
    // getOrNull also turns an unreadable or corrupt file into null rather than an exception.
    return runCatching {
        FontFamily(
            Font(
                file = fontFile,
                weight = FontWeight.Normal,
            )
        )
    }.getOrNull()
}

@Composable
fun rememberShikeFontFamily(
    preference: FontStylePreference,
    cacheKey: Int = 0,
): FontFamily {
    val context = LocalContext.current
    // The family is rebuilt only when preference or cacheKey changes. The presence of the font
    // file is not a key, so once the WENKAI file appears, cacheKey must change before the fallback
    // is replaced.
    return remember(preference, cacheKey) {
        when (preference) {
            // The SYSTEM branch needs no context and never fails.
            FontStylePreference.SYSTEM -> FontFamily.SansSerif

            FontStylePreference.NOTO_SERIF ->
                loadBundledNotoSerif(context)

            // Falls back to the bundled serif until the downloaded font is available
            FontStylePreference.WENKAI ->
                loadOnDemandWenkaiOrNull(context) ?: loadBundledNotoSerif(context)
        }
    }
}

/**
 * Each local style is stored under a different field name: thread becomes brandTitle, badge
 * becomes sectionTitle, metric becomes shikeUnit, displayNumber becomes heroNumber, bodyEmphasis
 * becomes mealTitle, footnote becomes shikeDate and footnoteSans becomes shikeNote.
 */
fun buildShikeTypography(shikeFamily: FontFamily): ShikeTypography {
    val thread = TextStyle(
        fontSize = 30.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = shikeFamily,
        lineHeight = 36.sp,
    )
    val badge = TextStyle(
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = shikeFamily,
        lineHeight = 25.sp,
    )
    // The OpenType "tnum" feature gives every digit the same advance width, so numbers of equal
    // length line up in columns.
    val metric = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
        lineHeight = 17.sp,
    )
    val caption = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 16.sp,
    )
    val body = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = shikeFamily,
        lineHeight = 22.sp,
    )
    // At 48sp, a letter spacing of -0.5sp pulls the digits slightly closer together.
    val displayNumber = TextStyle(
        fontSize = 48.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = shikeFamily,
        letterSpacing = (-0.5).sp,
        lineHeight = 54.sp,
    )
    val bodyEmphasis = TextStyle(
        fontSize = 15.5.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = shikeFamily,
        letterSpacing = 0.2.sp,
        lineHeight = 21.sp,
    )
    val footnote = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 20.sp,
    )
    val footnoteSans = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 16.sp,
    )
    return ShikeTypography(
        brandTitle = thread,
        sectionTitle = badge,
        shikeUnit = metric,
        caption = caption,
        body = body,
        heroNumber = displayNumber,
        mealTitle = bodyEmphasis,
        shikeDate = footnote,
        shikeNote = footnoteSans,
    )
}

fun buildMaterialTypography(shikeFamily: FontFamily): Typography {
    // The default Material styles supply size, weight and spacing for every slot not built below,
    // and copy replaces only their font family.
    val base = Typography()
    // These custom slots repeat the ShikeTypography values, so Material and custom text match. For
    // example, titleLarge equals sectionTitle at 19/25sp SemiBold, and headlineMedium equals
    // brandTitle at 30/36sp.
    val titleLarge = TextStyle(
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = shikeFamily,
        lineHeight = 25.sp,
    )
    val titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = shikeFamily,
        lineHeight = 22.sp,
    )
    val bodyMedium = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 20.sp,
    )
    val bodySmall = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 16.sp,
    )
    val headlineMedium = TextStyle(
        fontSize = 30.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = shikeFamily,
        lineHeight = 36.sp,
    )
    return Typography(
        displayLarge = base.displayLarge.copy(fontFamily = shikeFamily),
        displayMedium = base.displayMedium.copy(fontFamily = shikeFamily),
        displaySmall = base.displaySmall.copy(fontFamily = shikeFamily),
        headlineLarge = base.headlineLarge.copy(fontFamily = shikeFamily),
        headlineMedium = headlineMedium,
        headlineSmall = base.headlineSmall.copy(fontFamily = shikeFamily),
        titleLarge = titleLarge,
        titleMedium = titleMedium,
        titleSmall = base.titleSmall.copy(fontFamily = FontFamily.SansSerif),
        bodyLarge = base.bodyLarge.copy(fontFamily = FontFamily.SansSerif),
        bodyMedium = bodyMedium,
        bodySmall = bodySmall,
        labelLarge = base.labelLarge.copy(fontFamily = FontFamily.SansSerif),
        labelMedium = base.labelMedium.copy(fontFamily = FontFamily.SansSerif),
        labelSmall = base.labelSmall.copy(fontFamily = FontFamily.SansSerif),
    )
}
