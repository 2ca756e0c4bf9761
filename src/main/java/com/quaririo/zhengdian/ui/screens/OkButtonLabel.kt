/*
 * Supplies the OK label text in the theme accent colour for use inside a button's row content,
 * matching the label DatePickerOkButton draws itself.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun RowScope.OkButtonLabel(colors: ZhengdianColors) {
    Text(stringResource(R.string.action_ok), color = colors.accent)
}
