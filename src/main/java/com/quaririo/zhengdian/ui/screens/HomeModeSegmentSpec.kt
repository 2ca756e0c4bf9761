/*
 * Bundles a home journal mode with the vector icon and string resource id that show it in the UI.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import com.quaririo.zhengdian.data.prefs.HomeJournalMode

internal data class HomeModeSegmentSpec(
    val mode: HomeJournalMode,
    val icon: ImageVector,
    @StringRes val labelRes: Int,
)
