/*
 * Shows the photo header of an entry detail list item. With no photos it draws a placeholder icon,
 * with one photo a fixed-height framed photo, and with several a horizontal pager followed by a
 * row of dot indicators. In every case the entry title is centred below the photos. All inputs
 * arrive through the class constructor, and Content has to be called from a lazy list item because
 * it extends LazyItemScope. The caller owns pagerState, and both the pager and the dots read it,
 * so the dots follow whatever page that state reports.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.io.File

/**
 * Holds the photos, entry, callbacks and theme values that Content reads; the class keeps no state
 * of its own beyond these constructor values.
 */
internal class EntryDetailPhotosItem(
    private val photos: List<PhotoEntity>,
    private val viewModel: ZhengdianViewModel,
    private val entry: EntryWithPhotos,
    private val fallbackTitle: String,
    private val triggerHaptic: () -> Unit,
    private val fullscreenViewer: FullscreenViewerController,
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
    private val pagerState: PagerState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The single-photo layout gets tighter 9.dp spacing above the title, while the empty and
        // multi-photo layouts use 16.dp.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(if (photos.size == 1) 9.dp else 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The empty case reserves 280.dp of height so the title stays lower on the screen; the
            // icon has a null content description, so accessibility treats it as decorative.
            if (photos.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.Restaurant,
                        contentDescription = null,
                        modifier = Modifier.size(72.dp),
                        tint = colors.inkFaint,
                    )
                }
            } else if (photos.size == 1) {
                val photo = photos[0]
                // resolvePhotoFile can return null (the viewer code below handles that), and the
                // result is passed straight to the frame.
                val resolvedPhotoFile = viewModel.resolvePhotoFile(photo.fileName)
                val headTitle = entry.displayTitle(fallbackTitle)
                DetailPhotoFrame(
                    entity = photo,
                    file = resolvedPhotoFile,
                    fallbackTitle = headTitle,
                    maxHeight = DETAIL_PHOTO_MAX_HEIGHT,
                    fixedHeight = true,
                ) {
                    // The haptic callback runs before the fullscreen viewer is opened.
                    triggerHaptic()
                    // Any photo whose file does not resolve becomes a File built from its raw
                    // fileName, or from an empty path when fileName is null. A null name gives an
                    // empty caption, and the viewer starts at index 0 because only one photo
                    // exists here.
                    fullscreenViewer.showPhotos(
                        photoFiles = photos.map { viewModel.resolvePhotoFile(it.fileName) ?: File(it.fileName.orEmpty()) },
                        initialIndex = 0,
                        captions = photos.map { it.name.orEmpty() },
                    )
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The pager is fixed at DETAIL_PHOTO_MAX_HEIGHT so that pages of different
                    // aspect ratios do not change the list item's height while swiping.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(DETAIL_PHOTO_MAX_HEIGHT),
                        pageSpacing = 12.dp,
                    ) { index ->
                        EntryDetailPhotoPage(
                            page = index,
                            photos = photos,
                            viewModel = viewModel,
                            item = entry,
                            fallbackTitle = fallbackTitle,
                            triggerHaptic = triggerHaptic,
                            fullscreenViewer = fullscreenViewer,
                        )
                    }
                    // currentPage is zero-based, so it is shifted to one-based. For example, on
                    // the second of three photos the arguments passed to fmt_ratio are 2 and 3.
                    val pageDescription = stringResource(
                        R.string.fmt_ratio,
                        pagerState.currentPage + 1,
                        photos.size
                    )
                    Row(
                        modifier = Modifier.semantics {
                            // The whole dot row exposes one position description, so screen
                            // readers do not have to read the seven-dp dots one by one.
                            contentDescription = pageDescription
                        },
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Draws one dot per photo; the dot matching currentPage is full ink and
                        // the rest use ink at 0.3 alpha.
                        repeat(photos.size) { index ->
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (index == pagerState.currentPage) colors.ink else colors.ink.copy(
                                            alpha = 0.3f
                                        )
                                    )
                            )
                        }
                    }
                }
            }
            // The title is drawn after whichever photo branch ran, using the same
            // displayTitle(fallbackTitle) value as the single-photo frame.
            Text(
                text = entry.displayTitle(fallbackTitle),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                color = colors.ink,
                textAlign = TextAlign.Center,
                style = typography.brandTitle,
            )
        }
    }
}
