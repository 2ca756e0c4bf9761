/*
 * Draws a full-screen black layer at 36% opacity behind the picker. A tap anywhere on it closes
 * the picker by setting the shared showingPickerSheetState to false, which the code that shows the
 * sheet reads.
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

/** 海报分享面板中「选择器遮罩层」的动画内容,点击后关闭选择器。 */
internal class CollectionPosterPickerScrim(
    private val showingPickerSheetState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.36f))
                .clickable(
                    interactionSource = remember {
                        // Because indication is null, the whole scrim takes taps with no ripple.
                        // remember keeps one interaction source across recompositions.
                        MutableInteractionSource()
                    },
                    indication = null,
                    onClick = { showingPickerSheetState.value = false },
                ),
        )
    }
}
