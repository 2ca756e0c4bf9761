/*
 * Draws the delete action's label as text from the action_delete string resource, tinted with
 * whatever destructive colour the caller passes in.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R

@Composable
private fun RowScope.DeleteButton(
    destructiveColor: Color,
) {
    Text(stringResource(R.string.action_delete), color = destructiveColor)
}
