/*
 * Renders one row of a lazy list of entries, using the entry at the given index. The layout
 * depends on whether resolvePhoto turns the entry's pickupStickerFile into a File. If it does, the
 * row shows a clickable sticker photo with a CupStickerNoteCard below it. If it does not, the row
 * shows only a CupPaperNoteStickerCard. Every tap first calls triggerHaptic. Tapping the photo
 * then opens fullscreenViewer, and tapping either card calls onEntryClick with the entry.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import java.io.File

/**
 * CupCodeEntriesScreen 列表中的单个 entry item。
 *
 * 有取餐贴照片时显示可点开全屏查看的贴纸照片和贴纸注释卡，否则显示纸质注释卡。
 */
internal class CupCodeEntryItem(
    private val items: List<EntryWithPhotos>,
    private val resolvePhoto: (String?) -> File?,
    private val isDark: Boolean,
    private val triggerHaptic: () -> Unit,
    private val onEntryClick: (EntryWithPhotos) -> Unit,
    private val colors: ZhengdianColors,
    private val fullscreenViewer: FullscreenViewerController,
    private val stickerPhotoLabel: String,
    private val code: String,
) {
    /**
     * index must lie in 0 until items.size, because items[index] throws otherwise. The function is
     * an extension on LazyItemScope, so it can only be called from inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val ew = items[index]
        // A null result selects the paper-card branch. CupWallNullFunction, for example, always
        // returns null, so every row falls back to the paper card.
        val pickupStickerFile = resolvePhoto(ew.entry.pickupStickerFile)
        if (pickupStickerFile != null) {
            // The ratio is cached per path and modification time. Replacing the file at the same
            // path changes lastModified() and recomputes the ratio, while recompositions with an
            // unchanged file reuse it.
            val stickerAspectRatio = remember(pickupStickerFile.absolutePath, pickupStickerFile.lastModified()) {
                resolveStickerCardAspect(pickupStickerFile)
            }
            // The 16dp shape drives the outer shadow, border and clip, and the 10dp shape rounds
            // the image inside the 1dp inset.
            val photoShape = RoundedCornerShape(16.dp)
            val innerPhotoShape = RoundedCornerShape(10.dp)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Modifier order matters here. The shadow comes before clip so it draws outside
                // the clipped bounds. clickable comes after clip so its ripple stays inside the
                // rounded corners. widthIn followed by fillMaxWidth fills the row up to a 280dp
                // cap.
                Surface(
                    modifier = Modifier
                        .widthIn(max = 280.dp)
                        .fillMaxWidth()
                        .shadow(
                            elevation = 6.dp,
                            shape = photoShape,
                            ambientColor = colors.softShadow,
                            spotColor = colors.softShadow,
                        )
                        .border(1.dp, colors.line.copy(alpha = 0.55f), photoShape)
                        .clip(photoShape)
                        .clickable {
                            triggerHaptic()
                            // The viewer receives a one-element list, so it shows only this
                            // sticker photo.
                            fullscreenViewer.show(
                                listOf(FullscreenImageSpec(pickupStickerFile, stickerPhotoLabel)),
                            )
                        },
                    shape = photoShape,
                    color = colors.border,
                ) {
                    // The background is drawn before the padding, which leaves a 1dp ring of cell
                    // colour between the outer border and the inner clipped box.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.cell)
                            .padding(1.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(innerPhotoShape)
                                .background(colors.cell),
                        ) {
                            // With matchHeightConstraintsFirst set to false, the height comes from
                            // the width. A 280dp width at a ratio of 0.7 gives a height of 400dp.
                            // ContentScale.Fit letterboxes the image if its real shape differs
                            // from that ratio.
                            AsyncImage(
                                model = pickupStickerFile,
                                contentDescription = stickerPhotoLabel,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(stickerAspectRatio, matchHeightConstraintsFirst = false),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                }
                // This card has its own click target, separate from the photo, and it opens the
                // entry rather than the viewer. Arrangement.spacedBy puts it 14dp below the photo.
                CupStickerNoteCard(
                    entry = ew,
                    code = code,
                    isDark = isDark,
                    onClick = {
                        triggerHaptic()
                        onEntryClick(ew)
                    },
                )
            }
        } else {
            // The paper card gets a wider 320dp cap, and it is not passed the code value.
            CupPaperNoteStickerCard(
                entry = ew,
                isDark = isDark,
                onClick = {
                    triggerHaptic()
                    onEntryClick(ew)
                },
                modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
            )
        }
    }
}
