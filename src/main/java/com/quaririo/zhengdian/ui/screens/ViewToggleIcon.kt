/*
 * Draws the icon of the toggle that switches between carousel and grid views. The icon and its
 * content description name the view the user would switch to: while isCarousel is true it shows
 * the grid icon and view_grid label, otherwise the carousel icon and view_card label. The dim ink
 * colour is always used as the tint, and reading the state value makes the icon recompose when the
 * flag flips.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.ViewCarousel
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

private class ViewToggleIcon(
    private val colors: ZhengdianColors,
    private val isCarousel: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (isCarousel.value) Icons.Outlined.GridView else Icons.Outlined.ViewCarousel,
            contentDescription = stringResource(if (isCarousel.value) R.string.view_grid else R.string.view_card),
            tint = colors.inkDim,
        )
    }
}
