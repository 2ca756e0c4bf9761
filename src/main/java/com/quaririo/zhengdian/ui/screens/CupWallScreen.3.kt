package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

// Dropdown filter menu entry; a checked entry is emphasised and gets a trailing check mark.
@Composable
private fun FilterCheckMenuItem(
    label: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    val palette = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                color = if (checked) palette.accent else palette.ink,
                style = type.body.copy(fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal),
            )
        },
        onClick = onClick,
        trailingIcon =
            if (checked) {
                {
                    // Decorative only: screen readers announce the label text, not the check mark.
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = palette.accent,
                    )
                }
            } else {
                // Null rather than an empty lambda, so unchecked entries get no trailing icon.
                null
            },
    )
}

// Removable capsule that shows an active filter; tapping it clears the filter.
@Composable
private fun ActiveFilterCapsule(
    label: String,
    onClick: () -> Unit,
) {
    val palette = ZhengdianTheme.colors
    val type = ZhengdianTheme.typography
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The outer row fills the width, so this inner row wraps its content and the capsule stays
        // its text width at the start. Clip comes before background and clickable so both the fill
        // and the touch ripple follow the circle. Padding comes after clickable, so the padded
        // area is tappable too.
        Row(
            modifier =
                Modifier
                    .clip(CircleShape)
                    .background(palette.cell)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 11.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = palette.ink,
                style = type.caption.copy(fontWeight = FontWeight.Medium),
            )
            // Carries the cancel description so assistive tools announce that tapping clears the
            // filter.
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = stringResource(R.string.action_cancel),
                modifier = Modifier.size(13.dp),
                tint = palette.inkDim,
            )
        }
    }
}
