/*
 * Draws one thumbnail in a lazy list of source photos, with a thicker accent ring when it is the
 * active option. Tapping it writes that photo's file name into the shared selection state.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

internal class CupStickerOptionItem(
    private val items: List<CropSourceOption>,
    private val activeOption: CropSourceOption,
    private val colors: ZhengdianColors,
    private val selectedFileNameState: MutableState<String>,
    private val triggerHaptic: () -> Unit,
    private val processingState: MutableState<Boolean>
) {
    /**
     * index must lie in 0 until items.size, or items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Options match by fileName, so options sharing a name all show as selected. activeOption
        // is fixed per instance, so the ring moves only when the caller supplies a new one.
        val selected = option.fileName == activeOption.fileName
        // The same shape is used for the clip and the border, so the ring follows the rounded
        // corners.
        val shape = RoundedCornerShape(10.dp)
        // Taps are ignored while processingState is true, which keeps the selection from changing
        // mid-processing. Reading it here recomposes the item when it flips.
        AsyncImage(
            model = option.file,
            contentDescription = stringResource(R.string.label_sticker_photo),
            modifier = Modifier
                .size(44.dp)
                .clip(shape)
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) colors.accent else colors.line.copy(alpha = 0.7f),
                    shape = shape
                )
                .clickable(
                    enabled = !processingState.value,
                    onClick = {
                        triggerHaptic()
                        selectedFileNameState.value = option.fileName
                    }
                ),
            contentScale = ContentScale.Crop
        )
    }
}
