/*
 * Draws a sticker photo from a file as a rounded card, inset by 7 dp. Its width fills the space it
 * is given, and its height follows the given aspect ratio. Coil's AsyncImage loads the file
 * asynchronously, and Crop scales the image to fill the box and trims the overflow.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.io.File

internal class CupStickerCard(
    private val cardAspect: Float,
    private val innerShape: RoundedCornerShape,
    private val colors: ZhengdianColors,
    private val stickerFile: File,
    private val stickerPhotoLabel: String,
) {
    @Composable
    fun Content() {
        Box(
            modifier = Modifier.padding(7.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The height is the width divided by cardAspect, so a 300 dp wide card with cardAspect
            // 1.5 is 200 dp tall. Clipping comes before the cell-coloured background, so the fill
            // takes the rounded shape. A faint 0.8 dp border of 6% black then outlines it.
            AsyncImage(
                model = stickerFile,
                contentDescription = stickerPhotoLabel,
                contentScale = ContentScale.Crop,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(cardAspect)
                        .clip(innerShape)
                        .background(colors.cell)
                        .border(0.8.dp, Color.Black.copy(alpha = 0.06f), innerShape),
            )
        }
    }

}
