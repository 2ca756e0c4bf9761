/*
 * Renders one page of an entry's photo pager. It takes the photo at the page index, resolves its
 * file through the view model, and shows it in DetailPhotoFrame under the entry's display title. A
 * tap fires haptics and passes the whole photo list to the fullscreen viewer, starting at this
 * page.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import java.io.File

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PagerScope.EntryDetailPhotoPage(
    page: Int,
    photos: List<PhotoEntity>,
    viewModel: ZhengdianViewModel,
    item: EntryWithPhotos,
    fallbackTitle: String,
    triggerHaptic: () -> Unit,
    fullscreenViewer: FullscreenViewerController,
) {
    // page must lie within the bounds of photos, or the indexing throws.
    val photo = photos[page]
    val file = viewModel.resolvePhotoFile(photo.fileName)
    val title = item.displayTitle(fallbackTitle)
    // Opens all photos of the entry in the fullscreen viewer, starting at this page
    val onClick: () -> Unit = remember(triggerHaptic, fullscreenViewer, photos, viewModel, page) {
        {
            triggerHaptic()
            // When resolvePhotoFile returns null, the file falls back to one built from the raw
            // file name, or an empty name if that is null. Missing names become empty strings.
            // This keeps both lists the same length and order as photos.
            fullscreenViewer.showPhotos(
                photos.map { viewModel.resolvePhotoFile(it.fileName) ?: File(it.fileName.orEmpty()) },
                page,
                photos.map { it.name.orEmpty() }
            )
        }
    }
    // file may be null here, because this path applies none of the fallback that the click handler
    // uses.
    DetailPhotoFrame(photo, file, title, DETAIL_PHOTO_MAX_HEIGHT, true, onClick)
}
