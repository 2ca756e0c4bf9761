/*
 * Draws the content of the crop screen's apply button as a RowScope extension, so the spinner, gap
 * and label sit side by side in the caller's row. Reading exporting.value during composition
 * subscribes to that state, so a change recomposes this content and adds or removes the spinner.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun RowScope.PhotoCropperApplyContent(
    colors: ZhengdianColors,
    typography: ShikeTypography,
    exporting: MutableState<Boolean>,
) {
    // While exporting, a small spinner precedes the label.
    if (exporting.value) {
        // The 14 dp size and 2 dp stroke keep the spinner near the height of the 13 sp label.
        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = colors.onAccent)
        Spacer(Modifier.width(6.dp))
    }
    // copy() overrides size and weight on a new style, leaving the shared caption style unchanged.
    Text(
        stringResource(R.string.action_apply),
        style = typography.caption.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
    )
}
