/*
 * Renders a cancel text button for a pending entry delete; tapping it writes null into the shared
 * pendingDeleteItem state, the same state that DismissEntryAction fills when an entry is swiped
 * from end to start.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class CancelDeleteButton(
    private val pendingDeleteItem: MutableState<EntryWithPhotos?>,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { pendingDeleteItem.value = null },
        ) {
            // The label comes from the action_cancel string resource and is drawn in the dimmed
            // ink color.
            Text(
                text = stringResource(R.string.action_cancel),
                color = colors.inkDim,
            )
        }
    }
}
