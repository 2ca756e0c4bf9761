/*
 * Places a Material 3 date picker in a column-scoped dialog body, bound to the caller's state so
 * the OK button reads the same selection.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.DatePickerDialogContent(datePickerState: DatePickerState) {
    DatePicker(state = datePickerState)
}
