package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/** 不施加任何窗口内边距。 */
@Composable
private fun foodMapScreenInsets(): WindowInsets = WindowInsets(0, 0, 0, 0)
