package com.quaririo.zhengdian.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.shikeAngle
import java.io.File

/**
 * 一条记录的拍立得卡片：封面照按 [fixedPhotoAspectRatio] 排版，下面是标题与门店。
 * [seed] 给出轻微的倾斜；[isHero] 时加强调色描边（保存后的高亮）；相册格子 [isAlbumTile] 更紧凑。
 */
@Composable
fun EntryDisplayCard(
    item: EntryWithPhotos,
    resolvePhoto: (String?) -> File?,
    seed: Int,
    fixedPhotoAspectRatio: Float,
    isHero: Boolean,
    isAlbumTile: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val title = item.displayTitle(stringResource(R.string.default_meal_title))
    val cover = item.coverPhoto
    val file = remember(cover?.fileName, resolvePhoto) { resolvePhoto(cover?.fileName)?.takeIf { it.isFile } }
    val cutout = cover?.isCutout == true
    val shape = RoundedCornerShape(if (isAlbumTile) 6.dp else 10.dp)
    val pad = if (isAlbumTile) 5.dp else 9.dp
    Column(
        modifier = modifier
            .fillMaxWidth()
            .rotate(shikeAngle(seed) * 0.25f)
            .shadow(3.dp, shape, ambientColor = colors.softShadow, spotColor = colors.softShadow)
            .clip(shape)
            .background(if (cutout) colors.card else colors.polaroid)
            .then(if (isHero) Modifier.border(1.5.dp, colors.accent, shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(start = pad, top = pad, end = pad, bottom = pad + 2.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(fixedPhotoAspectRatio)
                .background(if (cutout) Color.Transparent else colors.cell),
            contentAlignment = Alignment.Center,
        ) {
            if (file == null) {
                Icon(Icons.Outlined.Restaurant, contentDescription = null, modifier = Modifier.size(24.dp), tint = colors.inkFaint)
            } else {
                AsyncImage(
                    model = file,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = if (cutout) ContentScale.Fit else ContentScale.Crop,
                )
            }
        }
        Text(
            text = title,
            modifier = Modifier.padding(top = 6.dp),
            color = colors.polaroidInk,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = typography.mealTitle.copy(fontSize = if (isAlbumTile) 12.5.sp else 15.sp),
        )
        item.entry.store?.trim()?.takeIf { it.isNotEmpty() }?.let { store ->
            Text(
                text = store,
                color = colors.inkDim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = typography.caption.copy(fontSize = 10.5.sp),
            )
        }
    }
}
