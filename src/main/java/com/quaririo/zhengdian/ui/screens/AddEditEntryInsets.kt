/*
 * Returns window insets of zero on every side.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

@Composable
internal fun AddEditEntryInsets(): WindowInsets = WindowInsets(0, 0, 0, 0)
