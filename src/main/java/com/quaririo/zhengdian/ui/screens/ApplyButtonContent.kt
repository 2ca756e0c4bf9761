/*
 * Lays out an apply button's row contents: a text label, preceded by a small spinner in the
 * on-accent colour while the passed processing flag is true.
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
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
private fun RowScope.ApplyButtonContent(
    colors: ZhengdianColors,
    typography: ShikeTypography,
    processing: MutableState<Boolean>,
) {
    // Reading processing.value during composition subscribes this composable to that state, so
    // changing it recomposes and adds or removes the spinner.
    if (processing.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = colors.onAccent,
            strokeWidth = 2.dp,
        )
        // The 8 dp spacer exists only alongside the spinner, so the idle label has no leading gap.
        Spacer(Modifier.width(8.dp))
    }
    Text(
        stringResource(R.string.action_apply_flatten),
        style = typography.mealTitle,
    )
}
