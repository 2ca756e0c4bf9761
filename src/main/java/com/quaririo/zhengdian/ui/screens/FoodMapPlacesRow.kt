/*
 * Renders a single-line header for the eaten-places list: a small place icon tinted with the
 * accent colour, a title, and a count of entries that have a location. The title gives up space to
 * the count, so on a narrow row the title is cut with an ellipsis first.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
private fun PlacesRow(
    colors: ZhengdianColors,
    typography: ShikeTypography,
    locatedEntries: List<EntryWithPhotos>,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // This icon has no content description, so accessibility services skip it and read only
        // the two texts.
        Icon(
            imageVector = Icons.Outlined.Place,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.accent,
        )
        // Weight with fill = false lets the unweighted count be measured first. The title then
        // takes at most the space that is left and ends with an ellipsis if it does not fit.
        Text(
            text = stringResource(id = R.string.title_places_eaten),
            modifier = Modifier.weight(1f, fill = false),
            color = colors.ink,
            style = typography.body.copy(fontWeight = FontWeight.Medium),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The size is passed twice, once to pick the plural form and once as its format argument;
        // with three located entries, both are 3. The result is then wrapped by the middle-dot
        // format string, and it clips instead of showing an ellipsis when space runs out.
        Text(
            text = stringResource(
                id = R.string.fmt_middle_dot_item,
                pluralStringResource(
                    id = R.plurals.meals_count,
                    count = locatedEntries.size,
                    locatedEntries.size,
                ),
            ),
            color = colors.inkDim,
            style = typography.caption,
            overflow = TextOverflow.Clip,
            maxLines = 1,
        )
    }
}
