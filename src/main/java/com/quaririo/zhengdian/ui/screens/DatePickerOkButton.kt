/*
 * Confirms a date picker choice and hands off to the time picker. The click converts the selection
 * to a local date, records it as a user edit and pending date, rebuilds the stored epoch millis
 * from that date plus the current time of day, then swaps the date dialog for the time dialog.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DatePickerOkButton(
    datePickerState: DatePickerState,
    currentZdt: ZonedDateTime,
    userEditedDate: MutableState<Boolean>,
    pendingPickedDate: MutableState<LocalDate?>,
    datetimeMillis: MutableLongState,
    showDatePicker: MutableState<Boolean>,
    showTimePicker: MutableState<Boolean>,
    colors: ZhengdianColors,
) {
    TextButton(
        onClick = {
            // The picker reports the selected day as UTC midnight.
            val date = datePickerState.selectedDateMillis
                ?.let {
                    // Reading in UTC keeps the calendar day; a system zone west of UTC would turn
                    // that midnight into the previous day.
                    Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC)
                    .toLocalDate()
                }
                ?: currentZdt.toLocalDate()
            userEditedDate.value = true
            pendingPickedDate.value = date
            datetimeMillis.longValue = date.atTime(currentZdt.toLocalTime())
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
            showDatePicker.value = false
            showTimePicker.value = true
        },
    ) {
        Text(stringResource(R.string.action_ok), color = colors.accent)
    }
}
