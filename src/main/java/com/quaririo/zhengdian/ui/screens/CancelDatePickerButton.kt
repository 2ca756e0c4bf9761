/*
 * Renders a cancel text button for the date picker dialog, tinted with the theme's dim ink colour.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun CancelDatePickerButton(showDatePicker: MutableState<Boolean>, colors: ZhengdianColors) {
    // Clearing the shared flag hides the dialog; no date or time state is written, so the prior
    // value stays.
    TextButton(onClick = { showDatePicker.value = false }) {
        Text(
            stringResource(R.string.action_cancel),
            color = colors.inkDim,
        )
    }
}
