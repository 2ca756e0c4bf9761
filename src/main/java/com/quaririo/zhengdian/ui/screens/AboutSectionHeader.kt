/*
 * Shows one section title from the section_data_about string, using the theme's section title
 * style and ink colour, with 4dp of space above it.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
private fun AboutSectionHeader(typography: ShikeTypography, colors: ZhengdianColors) {
  Text(
      stringResource(R.string.section_data_about),
      style = typography.sectionTitle,
      color = colors.ink,
      modifier = Modifier.padding(top = 4.dp),
  )
}
