/*
 * Draws a full-screen, translucent black layer behind the customize sheet. Tapping anywhere on it
 * closes the sheet by writing false into the shared state the caller reads to decide whether the
 * sheet is shown.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun AnimatedVisibilityScope.ShareCardDismissScrim(showingCustomizeSheet: MutableState<Boolean>) {
    // Remembered so the same interaction source survives recomposition; with the indication set to
    // null, taps on the scrim show no ripple.
    val dismissSource = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.32f))
            .clickable(interactionSource = dismissSource, indication = null) {
                showingCustomizeSheet.value = false
            },
    )
}
