/*
 * Delegates every ViewConfiguration value to the wrapped configuration except
 * minimumTouchTargetSize, which it fixes at 24 by 24 dp.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

class CompactTouchConfig internal constructor(configuration: ViewConfiguration) : ViewConfiguration by configuration {
    override val minimumTouchTargetSize = DpSize(24.dp, 24.dp)
}
