/*
 * Shows a two-option segmented control for switching between the WALL and GRID modes. It reads and
 * writes a MutableState shared with the caller, so any composable reading modeState.value
 * recomposes when a segment is picked.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeSegmented

internal class CupWallModeSelector(
    private val modeState: MutableState<CupWallMode>,
) {
    @Composable
    operator fun invoke() {
        // Segments appear in list order, WALL first, within a fixed 164dp width.
        ShikeSegmented(
            options =
                listOf(
                    CupWallMode.WALL to stringResource(R.string.tab_cup_stickers),
                    CupWallMode.GRID to stringResource(R.string.tab_cup_grid),
                ),
            value = modeState.value,
            onChange = { modeState.value = it },
            modifier = Modifier.width(164.dp),
        )
    }
}
