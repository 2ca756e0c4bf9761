/*
 * Wraps the themed back arrow in an IconButton that calls onBack when tapped.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun EntryDetailBackButton(
    onBack: () -> Unit,
    colors: ZhengdianColors,
) {
    IconButton(onClick = onBack) { EntryDetailBackIcon(colors) }
}
