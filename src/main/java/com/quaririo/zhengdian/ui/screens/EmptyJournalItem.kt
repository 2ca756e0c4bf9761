/*
 * Draws the empty-state block of a lazy list: a full-width, horizontally centred column with a
 * title line above a hint line. Typography and colours are fixed at construction, so every invoke
 * reads its styles from the same instance. The LazyItemScope parameter lets it be called from
 * inside a lazy list item.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class EmptyJournalItem(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The column has 24dp padding on both sides and 48dp above, with no bottom padding, which
        // pushes the text down from the top of the list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 48.dp, end = 24.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.empty_hungry),
                color = colors.inkDim,
                style = typography.sectionTitle,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.empty_first_meal_hint),
                color = colors.inkFaint,
                style = typography.body,
            )
        }
    }
}
