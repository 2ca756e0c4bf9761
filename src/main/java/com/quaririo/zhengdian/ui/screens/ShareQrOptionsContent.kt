/*
 * Builds the rows of the share customize panel. ShareQrOptionsContent lists the QR choices as
 * ShareCustomizeOptionRow items separated by thin dividers. It checks the row equal to mode and
 * reports taps through onSelectQrMode, leaving the selection itself to the caller.
 * ShareCustomizeToggleRow is the on/off variant with a switch. Both row helpers read colors from
 * ZhengdianTheme, while the QR list takes its divider color from the colors parameter.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

/**
 * 二维码样式选择内容 — ShareQrOptionsContent。
 */
@Composable
fun ShareQrOptionsContent(
    mode: ShareQrMode,
    onSelectQrMode: (ShareQrMode) -> Unit,
    hasLocation: Boolean,
    colors: ZhengdianColors,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ShareCustomizeOptionRow(
            stringResource(R.string.share_qr_option_none),
            mode == ShareQrMode.NONE,
            { onSelectQrMode(ShareQrMode.NONE) },
        )
        // The location row and its divider appear only when hasLocation, giving none, location,
        // app with a location and none, app without one. If mode is LOCATION while hasLocation is
        // false, no row shows a check.
        if (hasLocation) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 14.dp),
                thickness = 0.6.dp,
                color = colors.line.copy(alpha = 0.55f),
            )
            ShareCustomizeOptionRow(
                stringResource(R.string.share_qr_option_location),
                mode == ShareQrMode.LOCATION,
                { onSelectQrMode(ShareQrMode.LOCATION) },
            )
        }
        // This divider is always drawn, separating the app row from whichever row comes before it.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 14.dp),
            thickness = 0.6.dp,
            color = colors.line.copy(alpha = 0.55f),
        )
        ShareCustomizeOptionRow(
            stringResource(R.string.share_qr_option_app),
            mode == ShareQrMode.APP,
            { onSelectQrMode(ShareQrMode.APP) },
        )
    }
}

/**
 * One choice of the customize panel: the label, with a check mark when [selected]. Tapping it
 * picks the choice.
 */
@Composable
internal fun ShareCustomizeOptionRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    // clickable comes before padding, so the whole padded row takes the tap, not just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label fill the width left over, which keeps the check icon at the
        // end of the row.
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = ZhengdianTheme.typography.body,
            color = if (selected) colors.accent else colors.ink,
        )
        if (selected) {
            // A null contentDescription means accessibility services skip the icon; the selection
            // also shows in the label's accent color.
            Icon(Icons.Outlined.Check, contentDescription = null, tint = colors.accent, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * An on/off setting of the customize panel: the label and a switch; tapping the row or the switch
 * calls [onToggle].
 */
@Composable
internal fun ShareCustomizeToggleRow(
    label: String,
    checked: Boolean,
    onToggle: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    // A tap anywhere in the row calls onToggle, the same as a tap on the switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = ZhengdianTheme.typography.body, color = colors.ink)
        // onCheckedChange ignores the new value and calls onToggle, so the caller must flip its
        // own state; checked only displays what the caller holds.
        Switch(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = SwitchDefaults.colors(checkedTrackColor = colors.accent, checkedThumbColor = colors.onAccent),
        )
    }
}
