package com.quaririo.zhengdian.ui.components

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File

/**
 * 一条记录的小贴纸：封面是抠图时直接画抠图，否则画成白边的拍立得小照片；没有可读的封面时画占位图标。
 */
@Composable
fun EntrySticker(
    photos: EntryWithPhotos,
    resolvePhoto: (String) -> File?,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
) {
    val colors = ZhengdianTheme.colors
    val cover = photos.coverPhoto
    // Resolved once per file name, so scrolling does not touch the file store again.
    val file = remember(cover?.fileName, resolvePhoto) { cover?.fileName?.let(resolvePhoto)?.takeIf { it.isFile } }
    val title = photos.entry.title.ifBlank { null }
    when {
        file == null ->
            Box(
                modifier = modifier
                    .size(size)
                    .clip(RoundedCornerShape(size * 0.22f))
                    .background(colors.cell),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Restaurant,
                    contentDescription = title,
                    modifier = Modifier.size(size * 0.42f),
                    tint = colors.inkFaint,
                )
            }
        cover?.isCutout == true ->
            AsyncImage(
                model = file,
                contentDescription = title,
                modifier = modifier.size(size),
                contentScale = ContentScale.Fit,
            )
        else -> {
            // The frame is thicker at the bottom, like a polaroid.
            val shape = RoundedCornerShape(size * 0.08f)
            Box(
                modifier = modifier
                    .size(size)
                    .shadow(2.dp, shape, clip = false, ambientColor = colors.softShadow, spotColor = colors.softShadow)
                    .clip(shape)
                    .background(colors.polaroid)
                    .padding(start = size * 0.07f, top = size * 0.07f, end = size * 0.07f, bottom = size * 0.16f),
            ) {
                AsyncImage(
                    model = file,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
