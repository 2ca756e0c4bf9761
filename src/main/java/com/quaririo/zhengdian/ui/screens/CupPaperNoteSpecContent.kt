/*
 * Emits one small rounded tag per spec string into the caller's FlowRow, styled from the paper
 * palette. The FlowRow decides wrapping and spacing, and an empty list adds nothing.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaririo.zhengdian.ui.theme.CupPaperPalette
import com.quaririo.zhengdian.ui.theme.ShikeTypography

/**
 * OptIn is required because FlowRowScope is marked with ExperimentalLayoutApi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CupPaperNoteSpecContent(
    specs: List<String>,
    typography: ShikeTypography,
    tone: CupPaperPalette,
) {
    // Tags appear in list order, and duplicate strings produce duplicate tags.
    for (spec in specs) {
        // clip and border use the same 4dp shape, so the 0.8dp border follows the clipped corners.
        // Padding comes last so the text sits inside the filled area. With no maxLines set, a long
        // spec can wrap inside its tag.
        Text(
            text = spec,
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(tone.specFill)
                .border(0.8.dp, tone.specBorder, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = tone.ink.copy(alpha = 0.88f),
            style = typography.caption.copy(fontSize = 10.sp),
        )
    }
}
