package com.quaririo.zhengdian.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.ui.theme.TapeStrip
import com.quaririo.zhengdian.ui.theme.Tapes
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.shikeAngle
import com.quaririo.zhengdian.ui.theme.shikeTapeAngle
import java.io.File

/**
 * The entry's cover as a small sticker: a cut-out cover keeps its outline, a plain photo becomes a
 * white-edged square; an entry without photos shows the placeholder icon.
 */
@Composable
fun EntrySticker(
    photos: EntryWithPhotos,
    resolvePhoto: (String) -> File?,
    modifier: Modifier = Modifier,
    sizeDp: Dp = 54.dp,
) {
    val size = sizeDp
    val cover = photos.coverPhoto
    val file = cover?.fileName?.let(resolvePhoto)
    val title = photos.displayTitle(stringResource(R.string.app_name))
    if (cover == null || cover.isCutout || file == null) {
        StickerImage(file = file, contentDescription = title, modifier = modifier.size(size))
        return
    }
    val colors = ZhengdianTheme.colors
    val shape = RoundedCornerShape(size * 0.16f)
    PhotoTile(
        file = file,
        contentDescription = title,
        modifier = modifier
            .size(size)
            .shadow(2.dp, shape, ambientColor = colors.softShadow, spotColor = colors.softShadow)
            .clip(shape)
            .background(colors.border)
            .padding(size * 0.05f)
            .clip(RoundedCornerShape(size * 0.12f)),
    )
}

/** Album tile: the cover at the placed aspect ratio under a tape strip, the title below it. */
@Composable
fun EntryDisplayCard(
    item: EntryWithPhotos,
    resolvePhoto: (String) -> File?,
    seed: Int,
    fixedPhotoAspectRatio: Float,
    isHero: Boolean,
    isAlbumTile: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val shape = RoundedCornerShape(if (isAlbumTile) 12.dp else 16.dp)
    Box(modifier.fillMaxWidth().rotate(shikeAngle(seed) * 0.25f)) {
        Column(
            Modifier
                .fillMaxWidth()
                .shadow(3.dp, shape, ambientColor = colors.softShadow, spotColor = colors.softShadow)
                .clip(shape)
                .background(colors.card)
                .then(if (isHero) Modifier.border(2.dp, colors.accent, shape) else Modifier)
                .clickable(onClick = onClick)
                .padding(6.dp),
        ) {
            PhotoTile(
                file = item.coverPhoto?.fileName?.let(resolvePhoto),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(fixedPhotoAspectRatio.takeIf { it > 0f } ?: 1f)
                    .clip(RoundedCornerShape(8.dp)),
            )
            Text(
                text = item.displayTitle(stringResource(R.string.app_name)),
                style = ZhengdianTheme.typography.caption,
                color = colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp),
            )
        }
        TapeStrip(
            color = Tapes.at(seed),
            modifier = Modifier.align(Alignment.TopCenter).offset(y = (-6).dp),
            angleDegrees = shikeTapeAngle(seed),
        )
    }
}

/** Several photos fanned out as a small stack, the first on top. */
@Composable
fun StackCollageView(
    photos: List<PhotoEntity>,
    resolvePhoto: (String) -> File?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    spread: Float = 1f,
) {
    val colors = ZhengdianTheme.colors
    val shown = photos.take(3)
    Box(modifier, contentAlignment = Alignment.Center) {
        shown.indices.reversed().forEach { i ->
            val edge = if (compact) 2.dp else 3.dp
            PhotoTile(
                file = shown[i].fileName?.let(resolvePhoto),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize(0.78f)
                    .offset(x = (i * 6).dp * spread, y = (i * 4).dp * spread)
                    .rotate(shikeAngle(i + 1) * spread * i)
                    .shadow(2.dp, RoundedCornerShape(2.dp), ambientColor = colors.softShadow, spotColor = colors.softShadow)
                    .background(colors.polaroid)
                    .padding(edge),
            )
        }
    }
}

/** Up to four photos in a two-column grid with [gap] between them. */
@Composable
fun GridCollageRect(
    photos: List<PhotoEntity>,
    resolvePhoto: (String) -> File?,
    modifier: Modifier = Modifier,
    gap: Dp = 4.dp,
    cornerRadius: Dp = 2.dp,
) {
    val rows = photos.take(4).chunked(2)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(gap)) {
        rows.forEach { row ->
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(gap)) {
                row.forEach { photo ->
                    PhotoTile(
                        file = photo.fileName?.let(resolvePhoto),
                        contentDescription = null,
                        modifier = Modifier.weight(1f).fillMaxSize().clip(RoundedCornerShape(cornerRadius)),
                    )
                }
            }
        }
    }
}

/** A photo cropped to its box, or the placeholder icon on the cell colour when there is none. */
@Composable
private fun PhotoTile(file: File?, contentDescription: String?, modifier: Modifier) {
    val colors = ZhengdianTheme.colors
    Box(modifier.background(colors.cell), contentAlignment = Alignment.Center) {
        if (file == null) {
            Icon(Icons.Outlined.Restaurant, contentDescription, Modifier.size(18.dp), tint = colors.inkFaint)
        } else {
            AsyncImage(
                model = file,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
