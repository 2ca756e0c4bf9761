package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

// A circular floating action button that draws its content centred on a
// card-coloured, shadowed surface.
@Composable
private fun MapFloatingActionCircle(
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val colors = ZhengdianTheme.colors
    // Shadow comes before clip so it draws outside the circle instead of being cut off, and clip
    // comes before clickable so the ripple and touch area stay circular. The 0.95 alpha lets the
    // background show through faintly.
    Surface(
        modifier = Modifier
            .size(42.dp)
            .shadow(
                elevation = 6.dp,
                shape = CircleShape,
                ambientColor = colors.softShadow,
                spotColor = colors.softShadow
            )
            .border(0.8.dp, colors.line, CircleShape)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = colors.card.copy(alpha = 0.95f)
    ) {
        // Filling the 42dp surface centres content of any size.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}
