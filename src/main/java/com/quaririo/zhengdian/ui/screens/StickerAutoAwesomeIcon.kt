/*
 * Shows the outlined AutoAwesome icon at 18 dp, tinted with the theme's ink color. Its content
 * description is null, so screen readers get no text from the icon itself.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun StickerAutoAwesomeIcon(
    colors: ZhengdianColors,
) {
    Icon(
        imageVector = Icons.Outlined.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = colors.ink,
    )
}
