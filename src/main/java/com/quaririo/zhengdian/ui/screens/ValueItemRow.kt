/*
 * A full-width card row that calls onClick when tapped anywhere on it. Inside, a fixed Place icon
 * and a one-line title sit side by side. The icon's color comes only from deleteIconTint and the
 * title's from titleColor, so the caller sets both colors and the row never picks them itself.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

/** One tappable value row of a picker list: a leading icon in [deleteIconTint] and a one-line title. */
@Composable
internal fun ValueItemRow(
    title: String,
    onClick: () -> Unit,
    titleColor: Color = ZhengdianTheme.colors.ink,
    deleteIconTint: Color,
) {
    val colors = ZhengdianTheme.colors
    // clip comes before clickable, so the ripple stays inside the 14dp corners that the Surface's
    // shape also uses to draw the card color.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = colors.card,
    ) {
        Row(
            modifier = Modifier.padding(13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is always Place; only its tint changes from caller to caller.
            Icon(
                imageVector = Icons.Outlined.Place,
                contentDescription = null,
                tint = deleteIconTint,
                modifier = Modifier.size(18.dp),
            )
            // Long titles are cut to one line and end in an ellipsis. The 10dp start padding
            // separates the title from the icon.
            Text(
                text = title,
                modifier = Modifier.padding(start = 10.dp),
                color = titleColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = ZhengdianTheme.typography.mealTitle,
            )
        }
    }
}
