/*
 * Draws a rounded, clickable card that offers the typed query itself as the pick, with the label
 * drawn by StorePickerQueryLabel. The trimmed query is a constructor value, so a new instance is
 * needed to show changed text. A tap gives haptic feedback, passes a result holding only the query
 * to onPick, and then calls onDismiss.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

private class StorePickerQueryItem(
    private val triggerHaptic: () -> Unit,
    private val onPick: (StorePickResult) -> Unit,
    private val onDismiss: () -> Unit,
    private val colors: ZhengdianColors,
    private val typography: ShikeTypography,
    private val trimmedQuery: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Surface(
            modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable {
                    triggerHaptic()
                    // No city or coordinates are passed here, unlike a pick from a saved place.
                    onPick(
                        StorePickResult(
                            trimmedQuery,
                        ),
                    )
                    onDismiss()
                },
            shape = RoundedCornerShape(14.dp),
            color = colors.card,
        ) {
            StorePickerQueryLabel(
                colors = colors,
                trimmedQuery = trimmedQuery,
                typography = typography,
            )
        }
    }
}
