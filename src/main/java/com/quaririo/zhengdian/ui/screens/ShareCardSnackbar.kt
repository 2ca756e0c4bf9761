/*
 * Shows a snackbar's message in the app's theme, as paper-colored text on an ink background with
 * rounded corners.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
fun ShareCardSnackbar(
    data: SnackbarData,
    colors: ZhengdianColors,
    typography: ShikeTypography,
) {
    Snackbar(
        shape = RoundedCornerShape(14.dp),
        containerColor = colors.ink,
        contentColor = colors.paper,
    ) {
        // Only the message is shown, with no action label. The explicit paper color takes
        // precedence over any color set in the body style.
        Text(data.visuals.message, color = colors.paper, style = typography.body)
    }
}
