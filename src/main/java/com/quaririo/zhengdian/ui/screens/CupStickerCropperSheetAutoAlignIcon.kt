/*
 * Shows the auto-align action's busy state: while the shared detecting flag is true it draws a
 * small accent-colored spinner, otherwise the auto-fix icon with a localized description.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

private class CupStickerCropperSheetAutoAlignIcon(
    private val colors: ZhengdianColors,
    private val detecting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading detecting.value during composition means that flipping the flag swaps spinner
        // and icon on the next recomposition.
        if (detecting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = colors.accent,
            )
        } else {
            // Only this branch carries a content description; the spinner branch has none.
            Icon(
                imageVector = Icons.Outlined.AutoFixHigh,
                contentDescription = stringResource(R.string.action_auto_align),
                tint = colors.accent,
            )
        }
    }
}
