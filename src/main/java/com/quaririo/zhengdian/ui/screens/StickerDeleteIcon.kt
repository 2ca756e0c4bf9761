/*
 * Shows the outlined delete icon at 18 dp in the caller's destructive color. Its content
 * description is null, so any spoken meaning has to come from nearby text.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun StickerDeleteIcon(
    destructiveColor: Color,
) {
    Icon(
        imageVector = Icons.Outlined.DeleteOutline,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = destructiveColor,
    )
}
