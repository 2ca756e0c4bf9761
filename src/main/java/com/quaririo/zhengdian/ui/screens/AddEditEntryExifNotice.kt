/*
 * Shows the msg_exif_applied string resource as a caption, using the theme typography and accent
 * color that were passed in when the class was built.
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

/**
 * Holds the theme objects so a caller can invoke the caption with only a lazy item scope.
 */
internal class AddEditEntryExifNotice(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The 4.dp horizontal padding insets the caption slightly from the edges of its item.
        Text(
            text = stringResource(id = R.string.msg_exif_applied),
            modifier = Modifier.padding(horizontal = 4.dp),
            style = typography.caption,
            color = colors.accent,
        )
    }
}
