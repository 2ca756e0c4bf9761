package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
fun CupVoucherPickupSpecPlaceholder(
    pickupSpec: String,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    inner: @Composable () -> Unit,
) {
    if (pickupSpec.isEmpty()) {
        Text(
            text = stringResource(R.string.hint_pickup_spec),
            color = colors.inkFaint,
            style = typography.body.copy(fontSize = 14.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The field is emitted whether or not the hint is shown, so typing is never blocked.
    inner()
}
