/*
 * Shows a back-arrow icon button that, on each tap, first calls triggerHaptic and then onBack.
 * Both callbacks and the ink tint are fixed when the instance is built, and invoke() renders it
 * inside composition.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class CupWallBackButton(
    private val triggerHaptic: () -> Unit,
    private val onBack: () -> Unit,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = {
                triggerHaptic()
                onBack()
            },
        ) {
            // The auto-mirrored arrow flips direction in right-to-left layouts, and the
            // action_back string gives screen readers a label.
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = stringResource(R.string.action_back),
                tint = colors.ink,
            )
        }
    }
}
