/*
 * Draws one saved place as a rounded, clickable card with its name on a single line, cut with an
 * ellipsis when too long. The place is read from the held list by index during composition, so an
 * index outside the list throws. A tap runs three callbacks in order: haptic feedback, then onPick
 * with a result built from the place, then onDismiss.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

private class StorePickerPlaceItem(
    private val items: List<HistoricalPlace>,
    private val triggerHaptic: () -> Unit,
    private val onPick: (StorePickResult) -> Unit,
    private val onDismiss: () -> Unit,
    private val colors: ZhengdianColors,
    private val typography: ShikeTypography,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val place = items[index]
        Surface(
            modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable {
                    triggerHaptic()
                    // Arguments are positional, so their order must match StorePickResult's
                    // parameters: name, city, latitude, longitude.
                    onPick(StorePickResult(place.name, place.latestCity, place.latestLatitude, place.latestLongitude))
                    // onDismiss runs after onPick, so the choice is delivered before the picker
                    // closes.
                    onDismiss()
                },
            shape = RoundedCornerShape(14.dp),
            color = colors.card,
        ) {
            Text(
                place.name,
                modifier = Modifier.fillMaxWidth().padding(13.dp),
                color = colors.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = typography.mealTitle,
            )
        }
    }
}
