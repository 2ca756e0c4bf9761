/*
 * Draws the heading for the app icon section inside a lazy list item, taking its style and color
 * from the theme objects passed in rather than reading them itself.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
private fun LazyItemScope.AppIconSectionTitle(
    typography: ShikeTypography,
    colors: ZhengdianColors,
) {
    // Padding is added only above the text, so the other sides get none here.
    Text(
        text = stringResource(R.string.pref_app_icon),
        style = typography.sectionTitle,
        color = colors.ink,
        modifier = Modifier.padding(top = 4.dp),
    )
}
