/*
 * Draws the photo frame on the entry detail screen as a box of imgW by imgH dp, inset by 8 dp and
 * clipped to innerShape. It shows the image file when there is one, or a placeholder cell with a
 * restaurant icon when there is none. When the image loads, its width-to-height ratio is written
 * into loadedAspect, a state the caller owns.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.io.File

@Composable
internal fun DetailPhotoFrameContent(
    imgW: Float,
    imgH: Float,
    innerShape: RoundedCornerShape,
    validFile: File?,
    dishName: String?,
    fallbackTitle: String,
    loadedAspect: MutableState<Float?>,
    colors: ZhengdianColors,
) {
    // Padding comes before size, so when the parent allows it the box is 16 dp wider and taller
    // than the image area (imgW 300 gives 316 dp). Clip comes after size, so only the image area
    // is rounded.
    Box(
        Modifier
            .padding(8.dp)
            .size(width = imgW.dp, height = imgH.dp)
            .clip(innerShape),
        contentAlignment = Alignment.Center,
    ) {
        if (validFile != null) {
            // A null dish name falls back to fallbackTitle, so the image always gets a spoken
            // description.
            val title = dishName ?: fallbackTitle

            // Fit keeps the whole photo visible and leaves bands inside the frame when its ratio
            // differs from imgW to imgH.
            AsyncImage(
                model = validFile,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                onSuccess = { state ->
                    val drawable = state.result.drawable
                    // 仅在图片尺寸有效时记录加载后的宽高比
                    if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                        // For example, a 4000 by 3000 image stores 1.3333. The guard above keeps a
                        // missing or zero size from dividing by zero.
                        loadedAspect.value = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
                    }
                },
            )
        } else {
            // The icon is decorative and has no content description.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(colors.cell),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Restaurant,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = colors.inkFaint,
                )
            }
        }
    }
}
