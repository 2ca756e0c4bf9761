/*
 * Draws the back arrow tinted with the theme's ink colour and labelled with a localized back
 * string for accessibility. The auto-mirrored icon points the other way in right-to-left layouts.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

class CupBackIcon(
    private val colors: ZhengdianColors,
) {
    @Composable
    fun Content() {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.action_back), tint = colors.ink)
    }

}
