/*
 * Supplies a small close icon as a composable function object, so it can be passed to any slot
 * typed @Composable () -> Unit.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class MapSelectedEntryCloseIcon(
    private val colors: ZhengdianColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Fixed 18 dp size, faint ink tint from the given palette, and the cancel string as its
        // accessibility description.
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = stringResource(R.string.action_cancel),
            modifier = Modifier.size(18.dp),
            tint = colors.inkFaint
        )
    }
}
