/*
 * Shows the entry's display title on one line in the section title style, with an ellipsis when it
 * is too long.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ShikeTypography

@Composable
internal fun EntryDetailTitle(
    fallbackTitle: String,
    typography: ShikeTypography,
    entryState: State<EntryWithPhotos?>,
) {
    // Reading the state here makes the text recompose when the entry changes. While the entry is
    // null, an empty string is shown.
    Text(entryState.value?.displayTitle(fallbackTitle).orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis, style = typography.sectionTitle)
}
