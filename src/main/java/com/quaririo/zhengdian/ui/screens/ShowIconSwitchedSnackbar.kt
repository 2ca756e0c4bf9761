/*
 * Shows a snackbar with the localized icon-switched message, suspending until it is dismissed or
 * times out.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.quaririo.zhengdian.R

internal suspend fun showIconSwitchedSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    snackbarHostState.showSnackbar(context.getString(R.string.msg_icon_switched))
}
