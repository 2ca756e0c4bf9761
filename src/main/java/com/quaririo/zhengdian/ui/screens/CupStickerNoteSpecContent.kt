/*
 * Emits one tag per spec string into the caller's FlowRow for the sticker note card, using the app
 * colours instead of the paper palette. Compared with the paper version, the corners are larger,
 * there is no border, and each tag is limited to a single line.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun FlowRowScope.CupStickerNoteSpecContent(
    specs: List<String>,
    typography: ShikeTypography,
    colors: ZhengdianColors,
) {
    // Tags appear in list order, duplicates are repeated, and an empty list emits nothing.
    for (spec in specs) {
        // maxLines = 1 stops a tag from wrapping, so a long spec is cut off inside its tag rather
        // than growing taller. Padding follows the background so the cell colour fills the area
        // around the text.
        Text(
            text = spec,
            modifier = Modifier
                .clip(RoundedCornerShape(5.dp))
                .background(colors.cell)
                .padding(horizontal = 7.dp, vertical = 3.dp),
            color = colors.ink.copy(alpha = 0.88f),
            maxLines = 1,
            style = typography.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
        )
    }
}
