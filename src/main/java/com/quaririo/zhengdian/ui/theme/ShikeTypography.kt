/*
 * Holds the nine text styles the theme builds and adds read-only names that each return one of
 * them. Screens written against different style names therefore all resolve to this small set.
 */
package com.quaririo.zhengdian.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

data class ShikeTypography(
    val brandTitle: TextStyle,
    val sectionTitle: TextStyle,
    val shikeDate: TextStyle,
    val shikeUnit: TextStyle,
    val shikeNote: TextStyle,
    val heroNumber: TextStyle,
    val mealTitle: TextStyle,
    val body: TextStyle,
    val caption: TextStyle,
) {
    // Other names the screens read, each joined to the style above that fits its use.
    val title: TextStyle get() = sectionTitle
    val headline: TextStyle get() = sectionTitle
    val toolbarTitle: TextStyle get() = sectionTitle
    val h2: TextStyle get() = sectionTitle
    val subtitle: TextStyle get() = mealTitle
    val cardTitle: TextStyle get() = mealTitle
    val cta: TextStyle get() = mealTitle
    val action: TextStyle get() = mealTitle
    val meta: TextStyle get() = caption
    val label12: TextStyle get() = caption
    val fieldLabel: TextStyle get() = caption
    val itemLabel: TextStyle get() = caption
    /**
     * Unlike the other aliases this makes a new style on every read: body at 13 sp with a 19 sp
     * line height, all else kept.
     */
    val body13: TextStyle get() = body.copy(fontSize = 13.sp, lineHeight = 19.sp)
    val titleMedium: TextStyle get() = mealTitle
    val bodySmall: TextStyle get() = caption
}
