/*
 * Draws the rotate action icon, tinted faint while any busy flag is set or no working bitmap
 * exists. All four states are read during composition, so a change to any one of them recolors the
 * icon.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

private class CupStickerCropperSheetRotateIcon(
    private val colors: ZhengdianColors,
    private val loading: MutableState<Boolean>,
    private val processing: MutableState<Boolean>,
    private val detecting: MutableState<Boolean>,
    private val workingBitmap: MutableState<Bitmap?>,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.RotateRight,
            contentDescription = stringResource(R.string.action_rotate),
            tint = if (loading.value || processing.value || detecting.value || workingBitmap.value == null) {
                colors.inkFaint
            } else {
                colors.ink
            },
        )
    }
}
