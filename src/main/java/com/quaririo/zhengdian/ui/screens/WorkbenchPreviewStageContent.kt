/*
 * Shows the current draft photo in the preview stage and sizes its frame from the image's aspect
 * ratio once that ratio is known. loadedAspect is state the caller owns and this code both reads
 * and writes. While it is null the image fills the whole box. When AsyncImage finishes loading,
 * onSuccess stores width divided by height, which triggers a recomposition that fits a rect of
 * that ratio into the box and adds a shadow and a border.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.quaririo.zhengdian.ui.components.FloatRect
import com.quaririo.zhengdian.ui.components.QuickMotionMath
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
internal fun BoxWithConstraintsScope.WorkbenchPreviewStageContent(
    photoShape: RoundedCornerShape,
    colors: ZhengdianColors,
    currentDraft: DraftPhoto,
    model: Comparable<*>?,
    loadedAspect: MutableState<Float?>,
) {
    // Reading the value here subscribes this composable, so the write in onSuccess causes it to
    // recompose with the fitted frame.
    val aspect = loadedAspect.value
    // Once the image's aspect ratio is known, the frame is fitted to it inside the available space.
    val displayRect =
        aspect?.let { aspect ->
            if (aspect > 0f && maxWidth > 0.dp && maxHeight > 0.dp) {
                QuickMotionMath.fittedRect(
                    aspect,
                    1f,
                    FloatRect(0f, 0f, maxWidth.value, maxHeight.value),
                )
            } else {
                // A non-positive aspect or a zero-size constraint yields null, which falls back to
                // the full-size clipped frame.
                null
            }
        }
    val frameModifier =
        if (displayRect != null) {
            // The fitted width and height are plain floats taken from dp bounds, so they are
            // turned back into dp. Shadow comes before clip so that it draws outside the rounded
            // shape instead of being cut off.
            Modifier
                .size(displayRect.width.dp, displayRect.height.dp)
                .shadow(
                    elevation = 4.dp,
                    shape = photoShape,
                    ambientColor = colors.softShadow,
                    spotColor = colors.softShadow,
                ).clip(photoShape)
                .border(
                    width = 0.5.dp,
                    color = colors.line.copy(alpha = 0.45f),
                    shape = photoShape,
                )
        } else {
            // Until the aspect is known there is no shadow or border, and ContentScale.Fit
            // letterboxes the image inside the whole box.
            Modifier
                .fillMaxSize()
                .clip(photoShape)
        }
    AsyncImage(
        model = model,
        contentDescription = currentDraft.name.takeIf { it.isNotBlank() },
        modifier = frameModifier,
        contentScale = ContentScale.Fit,
        onSuccess = { state ->
            val drawable = state.result.drawable
            if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                // The guard skips drawables with no intrinsic size, which avoids dividing by zero.
                // For example, 4000 by 3000 gives 1.333.
                loadedAspect.value = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
            }
        },
    )
}
