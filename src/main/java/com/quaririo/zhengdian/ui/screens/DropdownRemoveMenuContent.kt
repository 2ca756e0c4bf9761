/*
 * Renders one remove entry for a dropdown menu. Callers build it with a removal callback, theme
 * typography and the menu's shared expanded flag, then call it like a function inside the menu's
 * column.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography

internal class DropdownRemoveMenuContent(
    private val onRemoveClick: () -> Unit,
    private val typography: ShikeTypography,
    private val menuExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Closes the menu before running the removal callback
        val onClickRemove = remember(onRemoveClick) {
            {
                menuExpanded.value = false
                onRemoveClick()
            }
        }
        DropdownMenuItem(
            text = {
                Text(
                    text = stringResource(R.string.action_remove),
                    style = typography.body,
                    color = Color(0xFFC94A38)
                )
            },
            onClick = onClickRemove
        )
    }
}
