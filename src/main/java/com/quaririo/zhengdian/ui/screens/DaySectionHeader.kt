/*
 * Draws the heading for one day's group in a lazy list. The section's date is formatted into a
 * locale-aware title, which is then shown full-width in an enlarged section-title style with
 * padding.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import java.util.Locale

internal class DaySectionHeader(
    private val section: ListDaySection,
    private val locale: Locale,
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Keyed on both date and locale, so the title is formatted again only when one of them
        // changes, not on every recomposition.
        val title = remember(section.date, locale) {
            formatDaySectionTitle(section.date, locale)
        }
        Text(
            text = title,
            style = typography.sectionTitle.copy(fontSize = 19.sp, lineHeight = 25.sp),
            color = colors.ink,
            modifier = Modifier.fillMaxWidth().padding(start = 2.dp, end = 2.dp, top = 8.dp, bottom = 2.dp),
        )
    }
}
