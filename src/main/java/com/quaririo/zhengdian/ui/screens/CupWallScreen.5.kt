/*
 * Builds the cup wall's filter dialog, where the user picks a level filter, a sort order and a
 * sticker visual style. The dialog holds no state of its own: it draws chips from the values it is
 * given and reports each tap through the matching callback. The selected chip only moves when the
 * caller passes the new value back in. Tapping outside the dialog and pressing its only button
 * both call onDismiss, so closing it never reverts a choice already reported.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

/**
 * Lays out three labelled sections in a fixed order: level chips, then sort chips, then the visual
 * style bar with a caption under it.
 */
@Composable
private fun CupWallFilterDialog(
    level: CupLevelFilter,
    sort: CupSort,
    visualStyle: CupStickerVisualStyle,
    onVisualStyleChange: (CupStickerVisualStyle) -> Unit,
    onLevelChange: (CupLevelFilter) -> Unit,
    onSortChange: (CupSort) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typo = ZhengdianTheme.typography

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.card,
        title = { Text(stringResource(R.string.zd_7f51cc3b35), color = colors.ink, style = typo.headline) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(stringResource(R.string.zd_4ba514bf4c), color = colors.inkDim, style = typo.caption)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Builds one chip per CupLevelFilter entry, in declaration order. A chip is
                    // marked selected by equality with level, so exactly one chip is highlighted.
                    CupLevelFilter.entries.forEach { filter ->
                        CupWallFilterChip(filter.label, level == filter) { onLevelChange(filter) }
                    }
                }
                Text(stringResource(R.string.zd_28878bec8c), color = colors.inkDim, style = typo.caption)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sort options use a Column rather than a Row, so each CupSort entry gets its
                    // own line, again selected by equality with sort.
                    CupSort.entries.forEach { item ->
                        CupWallFilterChip(item.label, sort == item) { onSortChange(item) }
                    }
                }
                Text(stringResource(R.string.zd_2b2d895a49), color = colors.inkDim, style = typo.caption)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Hands the current style and the callback straight through, so style changes
                    // follow the same report-then-redraw path as the chips.
                    CupWallVisualStyleBar(
                        style = visualStyle,
                        onStyleChange = onVisualStyleChange,
                    )
                    Text(
                        text = stringResource(R.string.zd_69347eb3a5),
                        color = colors.inkDim,
                        style = typo.caption,
                    )
                }
            }
        },
        confirmButton = { ZhengdianTextButton(tone = ButtonTone.Neutral, onClick = onDismiss) { Text(stringResource(R.string.zd_873a5fc9c9)) } },
    )
}

/**
 * Draws a rounded, clickable tag whose colours and weight show whether it is selected; the tap is
 * forwarded to onClick unchanged.
 */
@Composable
private fun CupWallFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    val typo = ZhengdianTheme.typography
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) colors.accent.copy(alpha = 0.14f) else colors.section,
        border = BorderStroke(1.dp, if (selected) colors.accent else colors.line),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = if (selected) colors.accent else colors.ink,
            style = typo.caption,
            fontWeight = if (selected) FontWeight.SemiBold else null,
        )
    }
}
