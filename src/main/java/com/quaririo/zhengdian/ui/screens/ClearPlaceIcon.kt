/*
 * Draws the small cancel icon for the clear-place control, sized and tinted to match the form's
 * other clear icons.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun ClearPlaceIcon(colors: ZhengdianColors) {
    // This mirrors ClearLocationIcon, with the same glyph, 18dp size and tint. The
    // action_clear_place description is the only difference, and it lets accessibility services
    // announce which field gets cleared.
    Icon(
        imageVector = Icons.Filled.Cancel,
        contentDescription = stringResource(R.string.action_clear_place),
        modifier = Modifier.size(18.dp),
        tint = colors.inkFaint,
    )
}
