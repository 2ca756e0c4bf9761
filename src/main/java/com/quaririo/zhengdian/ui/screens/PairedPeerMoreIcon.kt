package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/**
 * The label uses the remove string rather than a generic "more" label, so screen readers announce
 * the action this icon leads to.
 */
internal class PairedPeerMoreIcon(private val colors: ZhengdianColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Outlined.MoreHoriz,
            contentDescription = stringResource(R.string.action_remove),
            tint = colors.inkFaint,
            modifier = Modifier.size(18.dp)
        )
    }
}
